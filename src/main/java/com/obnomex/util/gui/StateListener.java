package com.obnomex.util.gui;

/**
 * Shows and hides a progress indicator.
 */
public interface StateListener {

	void showProgress();

	void hideProgress();
}
