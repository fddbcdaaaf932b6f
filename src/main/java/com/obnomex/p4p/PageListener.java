/*
 * Callback receiving the Result of a page list fetch from PageListTask.
 */
package com.obnomex.p4p;

import java.util.Vector;

public interface PageListener
{
	public void onPagesLoaded(Result<Vector<PageEntry>> result);
}
