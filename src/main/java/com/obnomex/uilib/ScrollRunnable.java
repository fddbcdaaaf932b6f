/*
 * Runnable that stores a MOLQueCoverFlow and a float offset given at construction.
 */
package com.obnomex.uilib;

final class ScrollRunnable implements Runnable {
	private float offset;

	public ScrollRunnable(MOLQueCoverFlow fLow, final float offset) {
		this.flow = fLow;
		this.offset = offset;
	}

	final MOLQueCoverFlow flow;

	@Override
	public final void run() {
		
	}
}
