package com.obnomex.uilib;

import android.view.View;

final class PageNavigationListener implements View.OnClickListener {

	// instances:
	final InAppMessageDialogFragment fragment;

	// construction:
	PageNavigationListener(final InAppMessageDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	// implementation:
	@Override
	public final void onClick(final View v) {
		if (v == this.fragment.prevButton) {
			// isValidIndex checks the target first, and the index moves only when it passes. That
			// keeps currentIndex and currentMessage in step.
			if (this.fragment.isValidIndex(this.fragment.currentIndex - 1)) {
				// Prefix decrement steps the index before get reads the message.
				this.fragment.currentMessage = this.fragment.pendingMessages
						.get(--this.fragment.currentIndex);
				this.fragment.showCurrentMessage();
			}
		} else if (v == this.fragment.nextButton) {
			if (this.fragment.isValidIndex(this.fragment.currentIndex + 1)) {
				this.fragment.currentMessage = this.fragment.pendingMessages
						.get(++this.fragment.currentIndex);
				this.fragment.showCurrentMessage();
			}
		}

	}

}
