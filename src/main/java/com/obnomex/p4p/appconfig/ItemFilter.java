/*
 * accepts tells whether an Issue passes; getIds gives strings for one issue.
 */
package com.obnomex.p4p.appconfig;

public interface ItemFilter {	
	boolean accepts(Issue item);
	String[] getIds(Issue item);
}
