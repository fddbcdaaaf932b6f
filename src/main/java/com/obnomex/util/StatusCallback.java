package com.obnomex.util;

/**
 * Invoked on the UrlChecker thread, not the UI thread.
 */
public interface StatusCallback {
    /**
     * return the delay in ms before the next url check, 0 to check again at once,
     * or a negative value to stop checking
     *
     * @param isOnline
     * @return
     */
    public int onResult(boolean isOnline);
}
