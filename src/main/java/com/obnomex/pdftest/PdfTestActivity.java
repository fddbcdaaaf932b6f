/*
 * Base activity for the test screens: it owns an indeterminate loading dialog driven by
 * showProgress and hideProgress, opens issues in the PDF reader with chosen zoom flags, shows
 * update and ForceUpdateCheck report dialogs, and maps the options menu to support mail, message
 * lists and the update check. Cancelling the loading dialog, or following the update link, ends
 * the activity through isHelloFullScreen.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.obnomex.R;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.appconfig.ForceUpdateCheck;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.pdf.PdfIntentBuilder;
import com.obnomex.util.gui.StateListener;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements StateListener {

	private ProgressDialog progressDialog2;

	final void isInappFullScreen() {

		// The report is built from the current app state's main JSON and shown one entry per line.
		ArrayList<String> report = ForceUpdateCheck.buildReport(PdfTestApp.getInstance().getState().getMainJson());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ForceUpdateCheck test results");
		builder.setMessage(TextUtils.join("\n", report));
		builder.create().show();
	}

	@Override
	protected final void showUpdateDialog(String title, String inapp, String android) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(inapp);
		builder.setPositiveButton(R.string.update_button, new UrlOpenClickListener(this, android));
		// The dialog cannot be cancelled, so its button is the only way out; the listener opens
		// the android link or, when that is empty, shows the ForceUpdateCheck report.
		builder.setCancelable(false);
		builder.create().show();
	}

	protected final boolean openIssue(Issue item, int page, boolean sas_, boolean portraitZoom, boolean landscapeZoom) {

		// A null builder from buildPdfViewer makes this return false without starting anything;
		// otherwise the result of start() is returned.
		PdfIntentBuilder builder = this.buildPdfViewer(item, page, false);
		if (builder == null)
			return false;
		builder.setPortrait50Zoom(portraitZoom);
		builder.setLandscape50Zoom(landscapeZoom);

		return builder.start();

	}

	protected final void isHelloFullScreen() {

		this.finish();
		// Passing 0, 0 right after finish suppresses the closing animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public final void showProgress() {

		// The dialog is created in onCreate, so before that showProgress does nothing.
		if (progressDialog2 != null) {

			progressDialog2.show();
		}

	}

	@Override
	public final void hideProgress() {

		// Dismissing only while showing lets repeated hideProgress calls simply return.
		if (progressDialog2 != null && progressDialog2.isShowing()) {
			progressDialog2.dismiss();
		}
	}

	/**
	 * Public with a single View parameter so a layout's onClick attribute can call it.
	 */
	public void finishFromLayout(View v) {

		this.isHelloFullScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Inits dialog
		progressDialog2 = new ProgressDialog(this);
		progressDialog2.setMessage(getText(R.string.loading));
		progressDialog2.setIndeterminate(true);
		// Touching outside does not cancel, but Back still does, since cancelable stays at its
		// default, and that finishes the activity through ProgressCancelListener.
		progressDialog2.setCanceledOnTouchOutside(false);
		progressDialog2.setOnCancelListener(new ProgressCancelListener(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (item.getItemId() == R.id.menu_support) {

			this.sendSupportEmail(R.string.support_email, R.string.support_subject, R.string.support_body);

		} else if (item.getItemId() == R.id.menu_hello_messages) {
			this.layoutShowAllHelloMessages(null);
		} else if (item.getItemId() == R.id.menu_inapp_messages) {
			this.layoutShowAllInappMessages(null);
		} else if (item.getItemId() == R.id.menu_force_update_check) {
			this.isInappFullScreen();
		}

		// The superclass is still called after handling, so items handled here are passed on as
		// well.
		return super.onMenuItemSelected(featureId, item);
	}

}
