package com.obnomex.pdf;

/**
 * interface for notifying when page flags are updated (ie. pages are ready)
 *
 */
public interface PageFlagsListener {
	
	/**
	 * page flags update
	 * @param pageFlags - page flags
	 */
	public void onPageFlagsChanged(final boolean pageFlags[]);

}
