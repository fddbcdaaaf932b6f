/*
 * Runs on the UI thread and shows the dialog of the StringInputDialog held by its
 * DelayedDialogShower.
 */
package com.obnomex.uilib;

final class DelayedShowTask implements Runnable {

	final DelayedDialogShower task;

	DelayedShowTask(DelayedDialogShower task) {
		super();
		this.task = task;
	}

	@Override
	public final void run() {
		task.dialog.dialog.show();
	}
}
