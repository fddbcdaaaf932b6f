/*
 * Stores each poll result in Session.networkFlag, returning -1 on success and 10000 otherwise.
 */
package com.obnomex.p4p;

import com.obnomex.util.StatusCallback;

final class NetworkCallback implements StatusCallback {

	@Override
	public final int onResult(boolean result) {
		Session.networkFlag.set(result);
		return result ? -1 : 10000;
	}

}
