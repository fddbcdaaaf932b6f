/*
 * Collects files prepared for sharing: each onFileDone call counts down from the array length, and
 * at zero the task posts itself to the reader's UI thread. There run hides the progress dialog
 * and, unless the dialog was cancelled, offers every file in one multiple-item share chooser,
 * showing an alert when no app can take it. Cancelled or not, every file is then marked for
 * deletion on exit.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.res.Strings;

import java.io.File;
import java.util.ArrayList;

/**
 * task for sharing prepared files
 * 
 */
public final class ShareFilesTask implements DialogInterface.OnCancelListener, FileCallback, Runnable {
	
	final PdfPageAdapter host;
	/**
	 * Set by onCancel; once true, onFileDone stops counting and run skips the share intent.
	 */
	boolean cancelled;
	
	File files[];
	/**
	 * Starts at files.length; with an empty array onFileDone is never expected, so run is not
	 * posted by this counter.
	 */
	int pendingCount;
	
	/**
	 * constructor
	 * @param host
	 * @param files - files to share
	 */
	public ShareFilesTask(final PdfPageAdapter host, final File files[]) {
		super();
		this.host = host;
		cancelled = false;
		
		this.files = files;
		pendingCount = files.length;
	}
	
	
	/* (non-Javadoc)
	 * @see com.obnomex.pdf.FileCallback#onFileDone(java.io.File)
	 */
	@Override
	public final void onFileDone(final File file) {
		// After cancelling, each finished file is only marked for deletion and the counter no
		// longer moves, so run is never posted from here.
		if (cancelled) file.deleteOnExit();
		else if (--pendingCount == 0)
			host.reader.runOnUiThread(this);
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		cancelled = true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		host.reader.hideProgressDialog();
		try {
			if (!cancelled) {
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("text/html");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						String.format(host.reader.getString(Strings.shareSubject), host.reader.getString(Strings.appName)));
				final ArrayList<Uri> uris = new ArrayList<Uri>();
				for(int i = 0; i < files.length; i++)
					uris.add(Uri.fromFile(files[i]));
				// All files go in one EXTRA_STREAM list as file URIs, matching
				// ACTION_SEND_MULTIPLE.
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				
				try {
					host.reader.startActivity(Intent.createChooser(shareIntent,
								host.reader.getString(Strings.shareChooserTitle)));
				} catch(final ActivityNotFoundException anf) {
					final AlertDialog.Builder alert = new AlertDialog.Builder(host.reader);
					alert.setMessage(Strings.noShareAppMessage);
					alert.setPositiveButton(Strings.ok, null);
					final AlertDialog noMailAlert = alert.create();
					// The alert is not shown while the activity is finishing.
					if (!host.reader.isFinishing()) noMailAlert.show();
				}
			}
			
			// Runs on both the shared and the cancelled path, so the files are kept only until the
			// process exits.
			for(int i = 0; i < files.length; i++)
				files[i].deleteOnExit();
		} catch(final Throwable h) {h.printStackTrace();}
	}
}
