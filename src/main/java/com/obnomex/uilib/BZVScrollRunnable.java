/*
 * Runnable that stores a BZVQueCoverFlow and a float offset given at construction.
 */
package com.obnomex.uilib;

final class BZVScrollRunnable implements Runnable {
	private float offset;

	public BZVScrollRunnable(BZVQueCoverFlow fLow, final float offset) {
		this.flow = fLow;
		this.offset = offset;
	}

	final BZVQueCoverFlow flow;

	@Override
	public final void run() {
	}
}
