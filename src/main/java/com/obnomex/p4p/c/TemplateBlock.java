/*
 * Records one {{key}} placeholder found in a template: the full matched text, the key between the
 * braces, and a regex that matches that placeholder.
 */
package com.obnomex.p4p.c;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

final class TemplateBlock {
	final ArticleTemplate owner;
	
	String jsonKey;
	String htmlKey;
	String htmlBlockRegex;
	
	TemplateBlock(ArticleTemplate owner, Matcher matcher) {
		this.owner = owner;
		
		MatchResult result = matcher.toMatchResult();
		htmlKey = result.group();
		// Strips the two braces on each side, e.g. "{{headline}}" gives "headline".
		jsonKey = htmlKey.substring(2, htmlKey.length() - 2);
		htmlBlockRegex = String.format("\\{\\{%1$s\\}\\}", jsonKey);
	}

	@Override
	public final String toString() {
		return "Block [jsonKey=" + jsonKey + ", htmlKey=" + htmlKey + ", htmlBlockRegex=" + htmlBlockRegex + "]";
	}
}
