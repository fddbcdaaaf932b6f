/*
 * Abstract adapter that supplies item views to a BZVQueCoverFlow and forwards position requests to
 * it. Every final helper dereferences flow, so flow must be set before any of them runs.
 */
package com.obnomex.uilib;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFlowAdapter {

	protected BZVQueCoverFlow flow;

	protected void onChanged() {

	}

	/**
	 * CachedViewPool passes null here for a new entry, and passes the evicted entry's view when it
	 * reuses one.
	 */
	public abstract View getView(int position, int layoutMode, View view,
			ViewGroup container);

	public abstract int getCount();
	
	public final int getCurrentPosition(){
		return flow.getCurrentPosition();
	}

	public final void setSelection(int position) {
		this.flow.post(new PositionRunnable(this.flow, position));
	}

	public final void smoothScrollTo(int position) {
		this.flow.post(new PositionRunnable(this.flow, position, true));
	}

	public final void scrollTo(int position) {
		this.flow.scrollToPosition(position);
	}

	public final boolean canSelect(int position) {
		return flow.isSelectable(position);
	}

	public void onFlowStopped() {
		// Template for optional override
	}

	public void onItemChanged(int position, boolean smooth) {
		// Template for optional override
	}

}
