package com.obnomex.p4p;

/**
 * Names shared with the publisher's server.
 */
public final class Constants
{
	/**
	 * Keys of the server's JSON replies.
	 */
	public static final class Response
	{
		/**
		 * Key of the subscription status flag in the purchase confirmation reply; its value is
		 * compared with AppConfig.activeTypePrimary/activeTypeSecondary.
		 */
		public static final String statusFlagKey = "aboStatus";
	}
}
