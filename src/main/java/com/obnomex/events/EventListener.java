/*
 * Callback for named events; returning false from onEvent unsubscribes the listener.
 */
package com.obnomex.events;

public interface EventListener {

	public boolean onEvent(String name, Object data);
	
}
