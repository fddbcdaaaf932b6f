/*
 * Abstract item source that declares an item count and a view factory taking no position.
 */
package com.obnomex.uilib;

import android.view.View;

public abstract class BZVFlowAdapter {

	public abstract int getCount();

	public abstract View getView();
}
