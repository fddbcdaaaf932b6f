/*
 * Handles a dialog choice about activity.issue: index 0 updates the issue when Session reports a
 * network, and index 1 opens it. Each action goes to activity.currentFragment with
 * activity.sharedLock when that fragment is set, and then clears the reference so the next choice
 * goes to the activity. Other indexes do nothing.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obnomex.text.Messages;

final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
	
	final P4PActivity activity;
	
	ActivityDialogClickListener(P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			if (Session.isNetworkAvailable()) { 
				// With no pending fragment, the static P4PActivity.updateIssue handles the issue
				// instead.
				if (activity.currentFragment == null)
				P4PActivity.updateIssue(activity.issue);
				else
				{
					activity.currentFragment.updateIssue(activity.issue, activity.sharedLock);
					activity.currentFragment = null;
				}

			}
			else {
				// When offline, nothing is updated and currentFragment stays set; only a long
				// toast is shown.
				Toast toast = Toast.makeText(activity.getBaseContext(), Messages.noConnection, Toast.LENGTH_LONG);
				toast.show();
			}
			break;

		case 1:
			// Auf Referenz wird geprüft ob auf das neu erzeugte Fragment oder auf das
			// erste P4PActivity-Fragment Daten-Manipuliert werden sollen.
			if (activity.currentFragment == null)
			activity.openIssue(activity.issue);
			else
			{
				activity.currentFragment.openIssue(activity.issue, activity.sharedLock);
				activity.currentFragment = null;
			}
			break;

		default:
		}		
	}
}
