/*
 * Shows the path of a file passed in as the launching intent's data URI, together with two zoom
 * checkboxes and an open button whose listener starts the PDF reader on that file. The layout is
 * only set when the intent carries a data URI; otherwise the screen stays empty and the view
 * fields stay null.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.R;

import java.io.File;

public class FileOpenerActivity extends Activity {
	File file;

	private TextView pathView;
	private Button openButton;
	
	CheckBox firstCheckBox;
	CheckBox secondCheckBox;
	
	
	private View.OnClickListener clickListener = new FileOpenerClickListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		if (i != null) {
			Uri uri = i.getData();
			if (uri != null) {
				// Only the URI's path part is kept, so the file is resolved from that path alone.
				file = new File(uri.getPath());

				setContentView(R.layout.file_opener);

				pathView = (TextView) findViewById(R.id.file_path);
				pathView.setText(file.getAbsolutePath());

				openButton = (Button) findViewById(R.id.open_button);
				openButton.setOnClickListener(clickListener);
				
				// secondCheckBox is the landscape box and firstCheckBox the portrait box;
				// FileOpenerClickListener reads them in that pairing.
				secondCheckBox = (CheckBox) findViewById(R.id.landscape_zoom);
				firstCheckBox = (CheckBox) findViewById(R.id.portrait_zoom);
			}
		}

	}


}
