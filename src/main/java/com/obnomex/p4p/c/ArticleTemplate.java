/*
 * Reads an HTML template from a base directory, points its base-URL placeholder at that directory,
 * and collects each {{...}} placeholder left after that as a TemplateBlock. loadToWebView keeps
 * one RenderedArticle per source id, reuses it on later calls, applies the requested font size and
 * loads its html into a WebView. The base URL handed to the WebView depends on a static flag of
 * PdfArticleViewActivity: the template directory when it is set, the image directory otherwise.
 */
package com.obnomex.p4p.c;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.SizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleTemplate {
	
	private static final String LOG_TAG = ArticleTemplate.class.getSimpleName();

	protected File baseDir;
	protected File indexFile;
	protected File imageDir;
	protected String baseUrl;
	protected String imageBaseUrl;
	protected String[] fontSizes;
	protected String html;
	protected List<TemplateBlock> blocks;
	protected String imageFormat;
		
	protected Pattern pattern = null;
	protected int fontSizeIndex = 0;
	
	/**
	 * Rendered articles keyed by the value of source.getId(); nothing in this class removes
	 * entries.
	 */
	protected HashMap<Object, RenderedArticle> renderedCache = new HashMap<Object, RenderedArticle>();
	
	public ArticleTemplate(File baseDir, File imageDir, String[] fontSizes, int fontSizeIndex) {
		this.baseDir = baseDir;
		
		// The trailing slash lets relative paths in the page resolve inside the template
		// directory.
		baseUrl = "file://" + this.baseDir.getAbsolutePath() + "/";
		indexFile = new File(this.baseDir, "index.html"); 
		// Falls back to template.html when index.html is absent; the fallback's existence is not
		// checked.
		if (!indexFile.exists()) {
			indexFile = new File(this.baseDir, "template.html");
		}
						
		this.imageDir = imageDir;
		imageBaseUrl = "file://" + this.imageDir.getAbsolutePath() + "/";
				
		this.fontSizes = fontSizes;
		this.fontSizeIndex = fontSizeIndex;
				
		this.html = SizeFormatter.readText(indexFile);

		// The slash is part of the search text because baseUrl already ends in one, so
		// "{{AV_TEMPLATE_BASE_URL}}/style.css" becomes baseUrl followed by "style.css".
		this.html = this.html.replace("{{AV_TEMPLATE_BASE_URL}}/", this.baseUrl);
		
		this.blocks = findBlocks(html);
		
		// In String.format "%%" yields a literal percent sign and %1$s takes the image source.
		imageFormat = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
	}
	
	private List<TemplateBlock> findBlocks(String html) {
		// Compiled once on first use; it matches "{{", then any characters other than angle
		// brackets or braces, then "}}".
		if (pattern == null)
			pattern = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
		
		Matcher matcher = pattern.matcher(html);
		
		ArrayList<TemplateBlock> blocks = new ArrayList<TemplateBlock>();
		
		while (matcher.find()) {
			blocks.add(new TemplateBlock(this, matcher));
		}
		
		return blocks;
	}
	
	public final RenderedArticle loadToWebView(ArticleSource source, WebView webView, int fontSizeIndex) {
		try
		{			
			RenderedArticle renderedArticle = renderedCache.get(source.getId());
			
			if(renderedArticle == null) {
				renderedArticle = new RenderedArticle(this, source);
				renderedCache.put(source.getId(), renderedArticle);
			}
			
			// Applied on every call, so a cached article picks up a changed font size.
			renderedArticle.setFontSize(fontSizeIndex);		
			
			if(PdfArticleViewActivity.articleOpened)
				webView.loadDataWithBaseURL(baseUrl, renderedArticle.html, "text/html", "utf-8", null);
			else
				webView.loadDataWithBaseURL(imageBaseUrl, renderedArticle.html, "text/html", "utf-8", null);
			return renderedArticle;	
		} catch (Throwable th) {
			Log.d(LOG_TAG, "loadToWebView ERROR", th);
		}
		
		return null;
	}
}
