/*
 * Runnable that stores a BZVQueCoverFlow, a target index and an animate flag, all fixed when it is
 * constructed.
 */
package com.obnomex.uilib;

final class BZVSelectRunnable implements Runnable {
	private int index;
	private boolean animate;

	public BZVSelectRunnable(BZVQueCoverFlow fLow, final int index, boolean animate) {
		this.flow = fLow;
		this.index = index;
		this.animate = animate;
	}

	final BZVQueCoverFlow flow;

	@Override
	public final void run() {
	}
}
