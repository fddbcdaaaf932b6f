/*
 * Base class for screens in the navigation container; subclasses supply the view, and the
 * container attaches itself on push and detaches on pop.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.view.View;

public abstract class NavigationPage {
	private NavigationViewContainer container;
	private Context context;

	public abstract View createView();

	public NavigationPage(Context context) {
		this.context = context;
	}

	protected final Context getContext() {
		return context;
	}

	public final NavigationViewContainer getContainer() {
		return container;
	}

	public final void attach(NavigationViewContainer container) {
		this.container = container;
	}

	/**
	 * Acts on the view returned by createView and does nothing while the page is detached.
	 */
	public final void hide() {
		if (container != null) {
			createView().setVisibility(View.GONE);
		}
	}

	public final void show() {
		if (container != null) {
			createView().setVisibility(View.VISIBLE);
		}
	}

}
