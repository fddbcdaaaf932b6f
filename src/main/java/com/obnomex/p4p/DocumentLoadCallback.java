/*
 * Receives the outcome of DocumentLoadTask, which is null when the request failed.
 */
package com.obnomex.p4p;

public interface DocumentLoadCallback
{
	public void onDocumentLoaded(ShelfInfo shelf);
}
