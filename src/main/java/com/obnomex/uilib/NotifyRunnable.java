/*
 * Runnable that delivers an item-changed notification, for one position and smooth flag, to the
 * flow's adapter and discards any Throwable the adapter throws.
 */
package com.obnomex.uilib;

final class NotifyRunnable implements Runnable {
	private int position;
	private boolean smooth;
	final BZVQueCoverFlow flow;

	public NotifyRunnable(BZVQueCoverFlow qflow, final int position,
			boolean smooth) {
		this.flow = qflow;
		this.position = position;
		this.smooth = smooth;
	}

	@Override
	public final void run() {
		try {
			flow.adapter.onItemChanged(position, smooth);
		} catch (Throwable aThrowable) {
			// Ignoring all errors here, to prevent from crashing
		}
	}
}
