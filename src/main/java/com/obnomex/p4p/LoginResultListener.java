package com.obnomex.p4p;

/**
 * Listener for the result of the login task.
 *
 */
public interface LoginResultListener
{
	/**
	 * Called after the login has been performed.
	 * @param success Returns @true if the login was successful, @false otherwise.
	 */
	public void onResult(boolean success);
}
