// Stand-in for the Adjust attribution SDK: the tracking-finished callback interface.
package com.adjust.sdk;

public interface OnFinishedListener {

	void onFinishedTracking(ResponseData responseData);
}
