/*
 * Supplies an article's cache identity and its field values, looked up by template key.
 */
package com.obnomex.p4p.c;

public interface ArticleSource {

	public Object getId();
	
	public String getValue(String jsonKey);
}
