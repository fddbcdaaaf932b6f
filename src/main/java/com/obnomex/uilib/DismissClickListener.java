/*
 * Click listener that dismisses the given InAppMessageDialogFragment on any click, whatever view
 * was clicked.
 */
package com.obnomex.uilib;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

	// instances:
	final InAppMessageDialogFragment fragment;

	// construction:
	DismissClickListener(final InAppMessageDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	// implementation:
	@Override
	public final void onClick(final View v) {
		this.fragment.dismiss();
	}

}
