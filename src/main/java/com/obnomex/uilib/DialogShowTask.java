/*
 * Runnable posted to the UI thread that shows the wrapped StringInputDialog's AlertDialog.
 */
package com.obnomex.uilib;

final class DialogShowTask implements Runnable {

	final StringInputDialog dialog;

	DialogShowTask(StringInputDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		dialog.dialog.show();
	}
}
