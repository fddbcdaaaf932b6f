/*
 * Item source for ViewRecycler, which calls the parameterless getView for each new or reused
 * entry.
 */
package com.obnomex.uilib;

import android.view.View;

public abstract class FlowAdapter {
	public abstract int getCount();

	public abstract View getView();
}
