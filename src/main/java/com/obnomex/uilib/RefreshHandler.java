/*
 * Eases the header height of its RefreshableListView by sending itself one message per step, with
 * no delay between steps.
 */
package com.obnomex.uilib;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler {
	final RefreshableListView owner;
	
	RefreshHandler(RefreshableListView owner) {
		super();
		this.owner = owner;
	}

	// Properly handle messages
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		int minHeight = 0;
		// what 0 targets refreshThreshold and what 1 targets 0; arg1 carries the current height.
		switch (msg.what) {
		case 0:
			minHeight = this.owner.refreshThreshold;
			break;
		case 1:
			minHeight = 0;
			break;
		}

		if (msg.arg1 >= minHeight) {
			this.owner.setHeaderHeight(msg.arg1);
			// Each step removes a tenth of the remaining distance, at least 1 px, and stops once
			// arg1 drops below the target. Example: from 200 toward 124, the steps are 200, 193,
			// 187.
			final int acc = ((msg.arg1 - minHeight) / 10);		
			if(acc == 0){
				this.owner.handler.sendMessage(this.owner.handler.obtainMessage(msg.what, msg.arg1 - 1, 0));
			}else{
				this.owner.handler.sendMessage(this.owner.handler.obtainMessage(msg.what, msg.arg1 - acc, 0));	
			}					
		}
	}

}
