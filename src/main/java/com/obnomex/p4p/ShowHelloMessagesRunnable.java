/*
 * Runnable that asks the app's current activity, if there is one, to lay out new hello messages.
 */
package com.obnomex.p4p;

final class ShowHelloMessagesRunnable implements Runnable {
	final App app;
	ShowHelloMessagesRunnable(App app) {
		this.app = app;
	}
	@Override
	public final void run() {
		if (app.getActivity() != null) {
			app.getActivity().layoutShowNewHelloMessages(null);
		}
	}
}
