/*
 * Runnable that refreshes the flow's pooled view at one position. BaseFlowAdapter posts it from
 * setSelection with the two-argument constructor and from smoothScrollTo with the three-argument
 * one.
 */
package com.obnomex.uilib;

final class PositionRunnable implements Runnable {
	private int position;
	private boolean smooth;
	final BZVQueCoverFlow flow;

	public PositionRunnable(BZVQueCoverFlow qflow, final int position) {
		this.flow = qflow;
		smooth = false;
		this.position = position;
	}

	public PositionRunnable(BZVQueCoverFlow qflow, final int position,
			boolean smooth) {
		this.flow = qflow;
		this.smooth = false;
		this.position = position;
		this.smooth = true;
	}

	@Override
	public final void run() {
		try {
			// With smooth set, refreshView also rebinds the view through the adapter. Otherwise it
			// only drops the drawing cache and invalidates.
			flow.viewPool.refreshView(position, smooth);
		} catch (Throwable aThrowable) {
			// Ignoring all errors here, to prevent from crashing
		}
	}
}
