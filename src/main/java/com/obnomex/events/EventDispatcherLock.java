/*
 * Declares a stateless final class whose only member is an empty constructor.
 */
package com.obnomex.events;

public final class EventDispatcherLock {

	public EventDispatcherLock() {
		
		;
		
	}
	
}
