/*
 * Update-button listener that opens the given store link as a view intent in a new task and then
 * finishes the activity; with a null or empty link it hides the progress dialog and shows the
 * ForceUpdateCheck report.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UrlOpenClickListener implements DialogInterface.OnClickListener {
	final PdfTestActivity activity;
	final String url;

	UrlOpenClickListener(PdfTestActivity activity, String url) {

		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (url != null && url.length() > 0) {

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			activity.isHelloFullScreen();
		} else
		if (url == null || url.length() == 0) {
			activity.hideProgress();
			activity.isInappFullScreen();
		}
	}
}
