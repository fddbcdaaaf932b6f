/*
 * Extends the PDF reader with analytics. Each page load records one page view per entry of
 * newTrans, and each link whose first media is a video records a click event. Both messages carry
 * issueName, which starts empty and is filled from the issue date only when the reader becomes
 * ready with resume set. The tracker also gets start and stop calls with the activity.
 */
package com.obnomex.cobi;

import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.VideoMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfViewPageFragment;

import java.text.SimpleDateFormat;
import java.util.List;

public class CBPdfReaderActivity extends PdfReaderActivity {

    public static final String TAG = CBPdfReaderActivity.class.getSimpleName();
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    private int lastPage = -1;
    public String issueName = "";

    @Override
    protected final void onPageLoaded(PdfViewPageFragment doc, int st, int[] ordinals, int[] newZoom, int[] newTrans) {
        // One page view per value in newTrans, sent before the base class handles the load.
        for (int i = 0; i < newTrans.length; i++) {
            AnalyticsTracker.trackPage(this, "Ausgabe " + issueName + ", Seite " + newTrans[i]);
        }

        super.onPageLoaded(doc, st, ordinals, newZoom, newTrans);
    }

    @Override
    public final boolean handleLink(List<Media> link) {

        // Only the first media of the link decides whether a video click is tracked; base handling
        // follows either way.
        Media media = link.get(0);
        if (media != null && media instanceof VideoMedia) {
            AnalyticsTracker.trackEvent(this, "click", "video",
                    "ausgabe " + issueName + ", " +
                            "seite " + media.getPage(), 0L);
        }

        return super.handleLink(link);
    }

    @Override
    protected final void onReaderReady(boolean resume) {
        if (resume) {
            if (getIssueDate() != null) {
                issueName = dateFormat.format(getIssueDate());
            }
        }
        super.onReaderReady(resume);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        // The tracker is stopped before super.onStop, the reverse of onStart, which starts it
        // after super.
        AnalyticsTracker.onActivityStop(this);
        super.onStop();
    }

}
