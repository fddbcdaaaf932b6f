/*
 * A grid index of the reader's document pages, opened from PdfReaderActivity. It reaches that
 * activity through its static getInstance() for the current page ids, the format strings, the page
 * list and the download status. Tapping a cell returns position + 1 as the result code, while
 * close and back return 0, so 0 means no page was chosen. While started, and only if PPD is
 * active, it listens for page-availability broadcasts for the PPD dir and refreshes the grid on
 * the UI thread.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.R;
import com.obnomex.pdf.engine.PageView;

public class PdfIndexActivity extends BaseActivity implements AdapterView.OnItemClickListener, PageFlagsListener {

    public static final String logTag = PdfPageAdapter.class.getSimpleName();

    protected GridView gridView;
    PdfIndexAdapter gridAdapter;
    protected String singlePageFormat;
    protected String pairPageFormat;
    protected PageView engines[];

    protected PdfPPDService$PPDBroadcastReceiver ppdReceiver;


    private PdfReaderActivity readerActivity;

    /**
     * Raw indices of the pages the reader shows, highlighted in the grid.
     */
    int[] selectedPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_index_activity);

        // Requires the reader activity to exist already; a null instance makes this throw.
        readerActivity = PdfReaderActivity.getInstance();
        selectedPages = readerActivity.getCurrentPageIds();

        //init page index titles
        singlePageFormat = readerActivity.getString(R.string.obnomex_reader_pager_artbar);
        pairPageFormat = readerActivity.getString(R.string.obnomex_indexer_pairpages);

        //init pages array
        engines = PdfReaderActivity.getDocumentPages();

        //init indexer grid
        gridView = (GridView) findViewById(R.id.gridIndex);
        gridAdapter = new PdfIndexAdapter(this);
        gridView.setAdapter(gridAdapter);
        // Scrolls to the first highlighted page, so selectedPages must not be empty.
        gridView.setSelection(selectedPages[0]);
        gridView.setOnItemClickListener(this);
    }

    protected static boolean isEngineAvailable(PageView engine) {
        return PdfReaderActivity.getInstance().isPageDownloaded(engine);
    }

    private void closeIndex() {
        finish();
        overridePendingTransition(0, R.anim.pdf_modal_exit);
    }

    /**
     * One entry uses the single-page format; any longer array uses only its first two entries, so
     * {4, 5} becomes a pair label. An empty array throws.
     */
    public final String formatPageRange(int pages[]) {
        return pages.length == 1 ? String.format(singlePageFormat, pages[0]) : String.format(pairPageFormat, pages[0], pages[1]);
    }

    @Override
    public final void onPageFlagsChanged(boolean[] flags) {
        // The flags are ignored; the refresh is always posted to the UI thread.
        runOnUiThread(new IndexRefreshRunnable(this));
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (super.isPpdActive()) {
            // The receiver only hears the broadcast action built for this PPD dir.
            ppdReceiver = PdfPPDService.registerPpdReceiver(this, super.getPpdDir(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared once unregistered, so a later onStop does not unregister it again.
        if (ppdReceiver != null) {
            unregisterReceiver(ppdReceiver);
            ppdReceiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offset by one so the first cell (position 0) differs from the cancel result 0; for
        // example, position 2 returns 3.
        setResult(position + 1);
        closeIndex();
    }

    public void layoutCloseIndex(View v) {
        setResult(0);
        closeIndex();
    }

    @Override
    public void onBackPressed() {
        setResult(0);
        closeIndex();
    }

}
