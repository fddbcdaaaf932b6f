/*
 * Main screen that holds the archive fragment in one container and adds the bookmarks fragment on
 * top when its menu item is chosen; the back menu item pops that stack. Every menu item is also
 * passed on to PdfTestActivity for support mail, message lists and the update check.
 */
package com.obnomex.pdftest;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.obnomex.R;

public class PdfTestMainActivity extends PdfTestActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.main_activity);

		if (savedInstanceState == null) {
			FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
			// Runs on the first create only; on recreation the restored archive fragment is kept.
			trans.add(R.id.fragment_container, new PdfTestArchivFragment());
			trans.commit();
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		FragmentManager manager = this.getSupportFragmentManager();

		if (item.getItemId() == R.id.menu_back) {
			// Popping only when entries exist makes the back item do nothing on the bare archive
			// screen.
			if (manager.getBackStackEntryCount() > 0) {
				manager.popBackStack();
			}

		} else if (item.getItemId() == R.id.menu_bookmarks) {
			FragmentTransaction trans = manager.beginTransaction();
			// add, not replace, keeps the archive fragment underneath, and the back-stack entry
			// lets popBackStack remove the bookmarks fragment again.
			trans.add(R.id.fragment_container, new PdfTestBookmarksFragment());
			trans.addToBackStack(null);
			trans.commit();
		}


		// Always reached, so PdfTestActivity also sees every item handled here.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

}
