/*
 * Fills the owner template's placeholders from source values, then setFontSize appends a font-size
 * style. It also stores that index on the owner.
 */
package com.obnomex.p4p.c;

import java.io.File;

public final class RenderedArticle {

	protected int fontSizeIndex;
	protected String html;
	
	final ArticleTemplate owner;	
	protected String template;
	
	protected RenderedArticle(ArticleTemplate owner, ArticleSource source) {
		this.owner = owner;
		
		fontSizeIndex = -1;
		template = owner.html;
		
		for (int i = 0; i < owner.blocks.size(); i++) {
			TemplateBlock block = owner.blocks.get(i);
			
			String value = source.getValue(block.jsonKey);

			if (block.htmlKey.equals("{{image}}")) {
				if (value == null) {
					template = template.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
				}else if(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("data:image")) {
					template = template.replace(block.htmlKey, value);
				}else {
					File imageFile = new File(owner.imageDir, value);
					if(imageFile.exists()) {
						value = "file://" + imageFile.getAbsolutePath();
						template = template.replace(block.htmlKey, value);
					}else{
						template = template.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
					}
				}
			} else if (value == null) {
						template = template.replaceAll(block.htmlBlockRegex, "");
			} else {
				template = template.replace(block.htmlKey, value);
			}
		}
		
		setFontSize(owner.fontSizeIndex);
	}
	
	public final void setFontSize(int index) {
		// The initial -1 forces the first call to build html. The index must lie within
		// owner.fontSizes.
		if (this.fontSizeIndex != index || html == null) {
			html = template.replace("</html>", String.format("<style type='text/css'>body { font-size:%1$s; }</style></html>", owner.fontSizes[index]));
			fontSizeIndex = index;
			owner.fontSizeIndex = index;
		}
	}
}
