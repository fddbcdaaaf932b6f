/*
 * Dismisses the given dialog fragment whenever the view it listens on is clicked.
 */
package com.obnomex.p4p;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final P4PDialogFragment fragment;
	DismissClickListener(P4PDialogFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public final void onClick(View v) {
		fragment.dismiss();
	}
}
