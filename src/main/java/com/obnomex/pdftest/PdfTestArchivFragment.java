/*
 * Grid screen of issues from the app's archive: onResume asks for update checks and app init, and
 * onUpdate answers the resulting status with an update dialog, an error dialog that finishes the
 * activity, or a reload of the grid. A tap on a job in state 0 starts a download; on state 3 it
 * re-downloads an issue with changes or opens it; in select mode it toggles selection through
 * ArchivSelectionListener. A long press on a state 3 job opens a dialog whose checkboxes and Open
 * button share portraitZoom, landscapeZoom and selectedItem with ArchivOptionsListener and
 * ArchivOpenClickListener.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.UpdateListener;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.IssueChanges;
import com.obnomex.p4p.appconfig.AppConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class PdfTestArchivFragment extends P4PFragment implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UpdateListener {

	static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	List<IssueChanges> items;
	GridView gridView;

	View firstPanel;
	View secondPanel;
	View thirdPanel;

	ArchivSelectionListener selectionController;
	ArchivAdapter adapter;

	ProgressDialog progressDialog;

	boolean portraitZoom;
	boolean landscapeZoom;

	/**
	 * Set in onCreateView to a positional two-argument format; e.g. String.format(pageFormat, "3",
	 * "12") gives "3 / 12".
	 */
	String pageFormat = null;

	/**
	 * Set by a long press on a state 3 job and read by ArchivOpenClickListener; null before any
	 * such press.
	 */
	Issue selectedItem = null;

	/**
	 * Created once per fragment and reused for every long-press dialog, so both listeners read
	 * this fragment's current fields.
	 */
	DialogInterface.OnClickListener openClickListener = new ArchivOpenClickListener(this);
	DialogInterface.OnMultiChoiceClickListener optionsListener = new ArchivOptionsListener(this);

	/**
	 * Groups the app state's archive list through the download store with the issue store, and
	 * replaces both adapter and grid contents on each call; it writes to gridView, so onCreateView
	 * must have run.
	 */
	private void loadItems() {

		items = App.getInstance().getDownloadStore().getGroups(App.getInstance().getState().getArchives(), false, App.getInstance().getIssueStore());

		adapter = new ArchivAdapter(this, items);
		gridView.setAdapter(adapter);

	}

	@Override
	public final void onUpdate(InitResult state) {

		((PdfTestActivity) this.getActivity()).hideProgress();

		// Status 100 shows the update dialog with the main config's update text and store link; -1
		// shows a load error and -1000 an access error, both finishing the activity on OK or
		// cancel; any other status reloads the grid.
		if (state.getStatus() == 100) {
			AppConfig config = state.getMainJson();
			((PdfTestActivity) this.getActivity()).showUpdateDialog(null, config.getUpdateText(), config.getAndroidStoreLink());

		} else {
			if (state.getStatus() == -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				builder.setMessage(getText(R.string.load_error).toString());
				builder.setNegativeButton("Ok", new ArchivFinishClickListener(this));
				builder.setOnCancelListener(new ArchivFinishCancelListener(this));
				builder.create().show();

			} else {
				if (state.getStatus() == -1000) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
					builder.setMessage(R.string.access_error);
					builder.setNegativeButton(android.R.string.ok, new ArchivOkFinishListener(this));
					builder.setOnCancelListener(new ArchivCancelFinishListener(this));
					builder.create().show();
				} else {

					this.loadItems();
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// App init is requested on every fragment creation, before any views exist.
		App.getInstance().initApp();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.archiv_fragment, container, false);

		pageFormat = "%1$s / %2$s";

		gridView = (GridView) result.findViewById(R.id.grid);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		firstPanel = result.findViewById(R.id.first_panel);
		secondPanel = result.findViewById(R.id.second_panel);
		thirdPanel = result.findViewById(R.id.third_panel);

		View[] toHide = new View[] { thirdPanel, secondPanel };
		View[] toShow = new View[] { firstPanel };

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.please_wait));
		// The dialog is not cancelable, so only code closes it, and every dismissal reloads the
		// grid through onDismiss.
		progressDialog.setOnDismissListener(this);

		// The controller gets the panels and this progress dialog, and its select mode steers both
		// click handlers below.
		selectionController = new ArchivSelectionListener(this, firstPanel, secondPanel, thirdPanel, toHide, toShow, getText(R.string.selection_title),

		progressDialog);

		return result;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {

		this.loadItems();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int index, long id) {



		// The cell's tag is cast to ArchivViewHolder, so every grid cell view must carry one.
		ArchivViewHolder holder = (ArchivViewHolder) view.getTag();

		if (selectionController.isSelectMode()) {


			// Jobs in state 0 cannot be selected.
			if (holder.job.getState() != 0) {
				selectionController.toggleSelection(holder.item);
			}

		} else {


			int result = holder.job.getState();

			// Other states than 0 and 3 do nothing; state 3 with changes removes the subscription
			// and deletes the job before requesting the download again, and without changes opens
			// page 0 with the publication's zoom settings.
			if (result == 0) {
				Log.i("PDF_DOWNLOAD",holder.job.getDirectoryName());
				App.getInstance().downloadIssue(holder.item);
				
			} else {
				if (result == 3) {
					if (holder.item.hasChanges()) {
						App.getInstance().getDownloadStore().removeSubscription(holder.item);
						holder.job.delete();
						App.getInstance().downloadIssue(holder.item);

					} else {
						((PdfTestActivity) this.getActivity()).openIssue(holder.item, 0, false, holder.item.getPublication().getProperties().isPdfPortraitZoom50(), holder.item.getPublication().getProperties().isPdfLandscapeZoom50());
					}
				}

			}
		}

		// Redraws all cells so download-state and selection changes appear.
		gridView.invalidateViews();

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

		// Returns false, not consuming the long press, in select mode or when the job is not in
		// state 3.
		if (selectionController.isSelectMode()) {
			return false;
		}

		ArchivViewHolder holder = (ArchivViewHolder) view.getTag();

		if (holder.job.getState() == 3) {
			selectedItem = holder.item;

			// The checkboxes start from the publication's zoom defaults; ArchivOptionsListener
			// updates these fields as they are toggled.
			portraitZoom = selectedItem.getPublication().getProperties().isPdfPortraitZoom50();
			landscapeZoom = selectedItem.getPublication().getProperties().isPdfLandscapeZoom50();

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			// Item order here fixes the indexes ArchivOptionsListener switches on: 0 is portrait,
			// 1 is landscape.
			builder.setMultiChoiceItems(new CharSequence[] { "pdfPortrait50zoom", "pdfLandscape50zoom" }, new boolean[] { portraitZoom, landscapeZoom }, optionsListener);
			builder.setPositiveButton("Open", openClickListener);
			builder.create().show();
			return true;
		}

		return false;
	}

	@Override
	public void onResume() {

		super.onResume();
		App.getInstance().checkForUpdates(getActivity());
		// The download store is loaded and the loading dialog shown only when a new init task was
		// started.
		if (App.getInstance().startInit(this)) {
			// The download store may be null at this point, so it is checked before ensureLoaded.
			if (App.getInstance().getDownloadStore() != null) {
				App.getInstance().getDownloadStore().ensureLoaded();
			}
			((PdfTestActivity) this.getActivity()).showProgress();
		}

	}
}
