/*
 * Settings page for showing and changing the app ID of this device. Clicks start tasks:
 * DocumentLoadTask registers a typed ID, and the confirm listeners start RefreshTask or
 * FlagCheckTask to unregister. Each task is wrapped in the activity's progress indicator. Results
 * come back through the three callback methods, which hide the progress, clear the input and show
 * a message. The context must be a CBActivity because the constructor casts it.
 */
package com.obnomex.cobi;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.DocumentLoadCallback;
import com.obnomex.p4p.DocumentLoadTask;
import com.obnomex.p4p.FlagCallback;
import com.obnomex.p4p.RefreshCallback;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.ShelfInfo;
import com.obnomex.uilib.clouddialog.NavigationPage;

final class AppIdDialog extends NavigationPage implements View.OnClickListener,
		DocumentLoadCallback, FlagCallback, RefreshCallback {

	View view;

	View backButton;

	TextView currentIdText;

	EditText idEdit;

	View sendByMailButton, registerButton, unregisterButton,
			unregisterAllButton;

	/**
	 * Cast from the constructor's context, so a context of any other type fails there with
	 * ClassCastException.
	 */
	CBActivity activity;

	public AppIdDialog(Context context) {
		super(context);

		view = LayoutInflater.from(context).inflate(R.layout.sett_appid, null);

		backButton = view.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);

		this.currentIdText = (TextView) view
				.findViewById(R.id.settAppIdCurrAppIdTextView);

		this.idEdit = (EditText) view.findViewById(R.id.settAppIdEdit);

		this.registerButton = view.findViewById(R.id.settAppIdRegisterButton);
		this.registerButton.setOnClickListener(this);

		this.sendByMailButton = view
				.findViewById(R.id.settAppIdSendByMailButton);
		this.sendByMailButton.setOnClickListener(this);

		this.unregisterButton = view
				.findViewById(R.id.settAppIdUnregisterButton);
		this.unregisterButton.setOnClickListener(this);

		this.unregisterAllButton = view
				.findViewById(R.id.settAppIdUnregisterAllButton);
		this.unregisterAllButton.setOnClickListener(this);

		this.activity = (CBActivity) context;
	}

	@Override
	public View createView() {
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			getContainer().pop(true);
			activity.hideKeyboard(view);
		} else if (v == sendByMailButton) {
			String subject = activity.getString(R.string.settAppIdSendByMailSubject);
			String body = activity.getString(R.string.settAppIdSendByMailBody,
					Session.getInstance().getAppId());

			// A mailto: URI with no address lets the user choose the recipient in the mail app;
			// the body text embeds the current app ID from Session.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setType("message/rfc822");

			String uri = "mailto:";
			
			emailIntent.setData(Uri.parse(uri));
			
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			
			try {
				activity.startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				// When no app can handle the mail intent, startActivity throws, and a message
				// dialog is shown instead.
				activity.showMessageDialog(0, R.string.noEmailAppFound,
						R.string.ok, null);
			}

		} else if (v == registerButton) {
			
			String appId = idEdit.getText().toString();
			// IDs shorter than 10 characters are rejected without a request; for example, a
			// 9-character entry only shows the too-short message.
			if(appId.length() < 10)
			{
				activity.showMessageDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
			}
			else
			{
				activity.showProgress();
				new DocumentLoadTask(appId, this).execute((Void) null);
			}
		} else if (v == unregisterButton) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder.setMessage(R.string.settAppIdSureUnregisterDevice);
			// Unregistering needs confirmation; only the yes listener starts a task, while no just
			// dismisses the dialog.
			alertBuilder.setPositiveButton(R.string.yes,
					new UnregisterDeviceListener(AppIdDialog.this));
			alertBuilder.setNegativeButton(R.string.no, null);
			alertBuilder.create().show();

		} else if (v == unregisterAllButton) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder
					.setMessage(R.string.settAppIdSureUnregisterAllDevices);
			alertBuilder.setPositiveButton(R.string.yes,
					new UnregisterAllListener(AppIdDialog.this));
			alertBuilder.setNegativeButton(R.string.no, null);
			alertBuilder.create().show();
		}
	}

	@Override
	public void onDocumentLoaded(ShelfInfo shelf) {
		activity.hideProgress();

		if (shelf == null) {
			activity.showMessageDialog(0, R.string.errorConnectionFailed,
					R.string.OK, null);
		} else if (shelf.active) {
			
			idEdit.clearComposingText();
			idEdit.setText("");
			
			this.currentIdText.setText(shelf.name);
			activity.showMessageDialog(0,
					R.string.settAppIdDeviceRegisterSuccess,
					R.string.OK, null);
		} else {
			activity.showMessageDialog(0,
					R.string.settAppIdDeviceRegisterFailed,
					R.string.OK, null);
		}
	}

	@Override
	public void onFlagChecked(boolean changed) {
		activity.hideProgress();
		idEdit.clearComposingText();
		idEdit.setText("");
		if (changed) {
			activity.showMessageDialog(0,
					R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
		}
	}

	@Override
	public void onRefreshed(boolean active) {
		activity.hideProgress();
		idEdit.clearComposingText();
		idEdit.setText("");
		if (active) {

			currentIdText.setText(Session.getInstance().getAppId());
			activity
					.showMessageDialog(0,
							R.string.settAppIdUnregisterDeviceSuccess,
							0, null);
		}
	}
}
