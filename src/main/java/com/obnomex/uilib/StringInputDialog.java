/*
 * Wraps an AlertDialog that asks for a line of text and reports the outcome to an InputListener.
 * create inflates the layout and wires this object as both the button click handler and the cancel
 * handler before building the dialog. showOnUiThread posts the show to the UI thread, and
 * showDelayed first waits on a new background thread. The positive button passes the typed text,
 * while the negative button and cancelling both pass null.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.resources.ViewIds;

public final class StringInputDialog implements
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	// fields
	private EditText input;
	private TextView message;
	private InputListener listener;
	AlertDialog dialog;

	// static constructors
	public static StringInputDialog create(Context context, int iconRes,
			String title, String message, String posBtnTitle,
			String negBtnTitle, InputListener listener) {
		StringInputDialog dialog = new StringInputDialog();
		dialog.listener = listener;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup content = (ViewGroup) inflater.inflate(
				R.layout.get_string_old_appid_dialog, null, false);
		dialog.input = (EditText) content.findViewById(ViewIds.inputText);
		dialog.message = (TextView) content.findViewById(ViewIds.messageText);
		dialog.message.setText(message);
		builder.setView(content);
		// Both buttons share this object's onClick, which tells them apart by the which code.
		builder.setPositiveButton(posBtnTitle, dialog);
		builder.setNegativeButton(negBtnTitle, dialog);
		builder.setTitle(null);
		// Cancelling the dialog without a button also reaches the listener, through onCancel.
		builder.setOnCancelListener(dialog);
		dialog.dialog = builder.create();

		return dialog;
	}

	private StringInputDialog() {
		super();
	}

	public final void showOnUiThread(Activity activity) {
		Runnable showTask = new DialogShowTask(this);
		activity.runOnUiThread(showTask);
	}

	/**
	 * Each call starts a new thread. The dialog is shown on the UI thread once the sleep ends.
	 */
	public final void showDelayed(Activity activity, int delayMs) {
		Runnable s = new DelayedDialogShower(this, delayMs, activity);
		new Thread(s).start();
	}

	public final void setMessage(CharSequence text) {
		message.setText(text);
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// A null text means the dialog closed without confirming. listener must be non-null here,
		// because it is called directly.
		listener.onInput(this, null);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			listener.onInput(this, input.getText().toString());
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// The negative button routes through onCancel, so the listener sees the same null as
			// for a cancel.
			onCancel(dialog);
			break;
		// Other codes, such as a neutral button, which is never set here, are ignored.
		default:
			break;
		}
	}
}
