package com.obnomex.util.gui;

/**
 * Lifecycle callbacks for start and stop.
 */
public interface StateListener {

	void onStart2();

	void onStop2();
}
