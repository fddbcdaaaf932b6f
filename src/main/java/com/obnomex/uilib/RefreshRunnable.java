package com.obnomex.uilib;

/**
 * Runnable that tells the flow's adapter the flow has stopped.
 */
final class RefreshRunnable implements Runnable {
	private float offset;
	final BZVQueCoverFlow flow;

	public RefreshRunnable(BZVQueCoverFlow qflow, final float offset) {
		this.flow = qflow;
		this.offset = offset;
	}

	@Override
	public final void run() {
		try {
			flow.adapter.onFlowStopped();
		} catch (Throwable aThrowable) {
			// Ignoring all errors here, to prevent from crashing
		}
	}
}
