/*
 * Callback that receives the push state the server confirmed, called on a worker thread.
 */
package com.obnomex.pushlib;

public interface PushStateListener {

	public void onPushStateChanged(boolean on);
}
