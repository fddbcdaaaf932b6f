package com.obnomex.p4p;

/**
 * Start-up step App.onCreate runs before the app's config is created.
 */
public final class AppBootstrap
{
	/**
	 * Empty, so the call from App.onCreate has no effect.
	 */
	public static void init()
	{
	}
}
