/*
 * Shows helloWebView and hides updateWebView and eolWebView when its button becomes checked.
 * Unchecking does nothing, so the views change only through the listener of whichever button is
 * checked next. INVISIBLE keeps the hidden views' layout space.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class FirstTabListener implements CompoundButton.OnCheckedChangeListener {

	// instances:
	final InAppMessageDialogFragment fragment;

	// construction:
	FirstTabListener(final InAppMessageDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	// implementation:
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {

		if (isChecked) {
			this.fragment.helloWebView.setVisibility(View.VISIBLE);
			this.fragment.updateWebView.setVisibility(View.INVISIBLE);
			this.fragment.eolWebView.setVisibility(View.INVISIBLE);
		}

	}

}
