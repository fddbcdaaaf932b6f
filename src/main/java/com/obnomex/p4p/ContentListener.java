/*
 * Callback that receives the Result of a content fetch from DataLoadTask.
 */
package com.obnomex.p4p;

public interface ContentListener
{
	public void onResult(Result<ContentInfo> result);
}
