/*
 * Shows the bookmarked pages of one issue in a grid, where they can be opened or deleted. The
 * issue id and header title arrive as intent extras. loadBookmarks reloads the page store and
 * fills the grid from the group for that id. It runs at creation, on every start, and when the
 * deletion progress dialog is dismissed. A tap toggles selection while the edit controller is in
 * edit mode; otherwise it opens the bookmark's issue with the bookmark's revision value.
 */
package com.obnomex.cobi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.p4p.bookmarks.PageGroup;
import com.obnomex.p4p.bookmarks.PageStore;

import java.text.SimpleDateFormat;
import java.util.List;

public class HomeBookmarksActivity extends CBActivity implements DialogInterface.OnDismissListener,
        AdapterView.OnItemClickListener {

    /**
     * Intent extra keys; the issue id must be passed as an int, since it is read with -1 as
     * default.
     */
    public static String EXTRA_ISSUE_ID = "issueId";
    public static String EXTRA_TITLE = "issueBmsTitle";

    BookmarkEditController bookmarkEditor;
    List<CachedPage> bookmarks;
    BookmarkListAdapter bookmarkAdapter;

    View editButton, editCancelButton, editConfirmButton;
    ProgressDialog progressDialog;
    TextView headerText;
    GridView gridView;
    String title;
    String singlePageLabel;

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
    int issueId;

    /**
     * Expects gridView from onCreate's full setup path. When the store has no group for issueId,
     * the grid keeps its current adapter.
     */
    private void loadBookmarks() {

        PageStore.getInstance().reload();

        PageGroup g = PageStore.getInstance().getGroup(issueId);

        if (g == null) {
            isInappFullScreen();
        } else {
            bookmarks = g.getPages();
            bookmarkAdapter = new BookmarkListAdapter(this, bookmarks);
            gridView.setAdapter(bookmarkAdapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an app state, or later without a valid issue id, the layout is left unbuilt and
        // isInappFullScreen is called instead.
        if (App.getInstance().getState() == null) {
            isInappFullScreen();
        } else {
            setContentView(R.layout.act_home_bookmarks);

            disableButton(R.id.homebarHomeBtn, false);
            title = getIntent().getStringExtra(EXTRA_TITLE);
            // Falls back to the R.string.pinnwandHeader text when no title extra was passed.
            if (title == null)
                title = getString(R.string.pinnwandHeader);

            issueId = getIntent().getIntExtra(EXTRA_ISSUE_ID, -1);
            if (issueId < 0)
                isInappFullScreen();
            else {
                singlePageLabel = getString(R.string.pdf_singlePage);

                headerText = (TextView) findViewById(R.id.hbGridHeaderText);
                headerText.setText(title);

                gridView = (GridView) findViewById(R.id.archGridView);
                gridView.setOnItemClickListener(this);

                editButton = findViewById(R.id.hbEditBtn);
                editCancelButton = findViewById(R.id.hbEditCancelBtn);
                editConfirmButton = findViewById(R.id.hbEditConfirmBtn);

                // Two view sets handed to the edit controller, the first for edit mode and the
                // second otherwise.
                View[] editVisibleList = new View[]{editConfirmButton, editCancelButton};
                View[] nonEditVisibleList = new View[]{editButton, headerText};

                // Indeterminate and not cancelable. Its dismissal calls onDismiss, which reloads
                // the grid after a deletion.
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getText(R.string.archiveDeleteProgressMsg));
                progressDialog.setOnDismissListener(this);

                bookmarkEditor = new BookmarkEditController(this, editButton, editCancelButton, editConfirmButton,
                        editVisibleList, nonEditVisibleList, getText(R.string.bookmarksDeleteConfirmMsg), progressDialog);

                loadBookmarks();

            }
        }
    }

    //called after deletion
    @Override
    public void onDismiss(DialogInterface arg0) {
        loadBookmarks();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int idx, long arg3) {

        // The cast assumes every grid cell carries a BookmarkItemHolder as its tag.
        BookmarkItemHolder holder = (BookmarkItemHolder) v.getTag();

        if (bookmarkEditor.isEditMode()) {
            bookmarkEditor.toggleSelection(holder.bookmark);
            // Cells are redrawn so the changed selection becomes visible.
            gridView.invalidateViews();
        } else {
            // This local shadows the field: the bookmark's own group id selects the subscription
            // to open.
            int issueId = holder.bookmark.getGroupId();
            openIssuePdf(App.getInstance().getDownloadStore().getSubscription(issueId),
                    holder.bookmark.getRevision(), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start so changes made while the activity was stopped show up.
        loadBookmarks();
    }
}
