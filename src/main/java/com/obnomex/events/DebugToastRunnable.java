/*
 * Runs on the main looper when EventDispatcher.debugToasts is on. It logs the event name and its
 * data, writing "null" when there is no data, and shows the event name in a short toast.
 */
package com.obnomex.events;

import android.util.Log;
import android.widget.Toast;

import com.obnomex.p4p.App;

final class DebugToastRunnable implements Runnable {

	final EventDispatcher dispatcher;
	
	final String eventName;
	
	final Object eventData;
	
	DebugToastRunnable(EventDispatcher dispatcher2, String eventName2, Object eventData2) {

		dispatcher = dispatcher2;
		
		eventName = eventName2;
		
		eventData = eventData2;
		
	}

	@Override
	public final void run() {

		String data = eventData == null ? "null" : eventData.toString();
		
		Log.d("EvQueue", "EvQueue event: " + eventName + " data: " + data);
		
		Toast.makeText(App.getInstance(), eventName, Toast.LENGTH_SHORT).show();
		
	}

}
