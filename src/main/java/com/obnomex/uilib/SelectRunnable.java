/*
 * Runnable that stores a MOLQueCoverFlow, a target index and an animate flag, all fixed when it is
 * constructed.
 */
package com.obnomex.uilib;

final class SelectRunnable implements Runnable {
	private int index;
	private boolean animate;

	public SelectRunnable(MOLQueCoverFlow fLow, final int index, boolean animate) {
		this.flow = fLow;
		this.index = index;
		this.animate = animate;
	}

	final MOLQueCoverFlow flow;

	@Override
	public final void run() {
	}
}
