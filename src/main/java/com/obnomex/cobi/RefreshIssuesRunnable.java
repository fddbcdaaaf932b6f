/*
 * Runnable that shows the issue at the cover flow's current position in the main activity, then
 * hides the progress indicator.
 */
package com.obnomex.cobi;

final class RefreshIssuesRunnable implements Runnable {

    final MainActivity activity;

    RefreshIssuesRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showIssue(activity.coverAdapter.getCurrentPosition());
        activity.hideProgress();
    }

}
