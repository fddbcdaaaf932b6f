/*
 * Delivers one event to one listener when run on the main looper. If onEvent returns false it
 * clears the listener's weak reference, so the next dispatch drops that entry. The strong listener
 * field keeps the listener reachable until then.
 */
package com.obnomex.events;

import java.lang.ref.WeakReference;

final class EventDeliveryRunnable implements Runnable {

	final EventDispatcher dispatcher;
	
	final EventListener listener;
	
	final String eventName;
	
	final Object eventData;
	
	final WeakReference listenerRef;
	
	EventDeliveryRunnable(EventDispatcher dispatcher2, EventListener listener2, String eventName2, Object eventData2, WeakReference listenerRef2) {

		dispatcher = dispatcher2;
		
		listener = listener2;

		eventName = eventName2;
		
		eventData = eventData2;
		
		listenerRef = listenerRef2;
		
	}

	@Override
	public final void run() {

		if (!listener.onEvent(eventName, eventData)) {
			
			listenerRef.clear();
			
		}
		
	}
	
}
