/*
 * On a dialog click, opens the stored URL in a new-task view activity and closes the owner. If the
 * URL is null or empty, it only finishes the owner.
 */
package com.obnomex.cobi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UrlDialogClickListener implements DialogInterface.OnClickListener {
	final CBActivity activity;
	final String url;

	UrlDialogClickListener(CBActivity owner, String url) {
		activity = owner;
		this.url = url;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (url != null && url.length() > 0) {
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
			activity.closeActivity2();
		} else if (url == null || url.length() == 0)
			activity.finish();
	}
}
