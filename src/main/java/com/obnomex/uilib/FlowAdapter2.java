/*
 * Abstract data source a cover flow uses for item count, id and views.
 */
package com.obnomex.uilib;

import android.view.View;

public abstract class FlowAdapter2 {

	public abstract int getCount();

	public abstract int getItemId();

	public abstract View createView();

}
