/*
 * Shows a web page or HTML string in a full-screen web view with a title bar. It reports its start
 * and stop to GlobalAppMonitor, so it counts as a running app component. launch packs the URL,
 * optional title and zoom flag into intent extras, and onCreate reads them back. A non-null URL is
 * loaded in preference to the EXTRA_DATA HTML. closeActivity, which the back key also uses, stops
 * loading before finishing with the exit transition.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.res.LayoutIds;
import com.obnomex.res.TransitionIds;
import com.obnomex.res.ViewIds;
import com.obnomex.util.ActivityUtils;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
    private static Class<?> activityClass = InappBrowserActivity.class;

    private WebView webView;
    ProgressBar progressBar;
    TextView titleView;
    BrowserWebViewClient client = new BrowserWebViewClient(this);

    private String url = null;
    String title = null;

    public static void ensureDeclared(Context context) {

        // Fails fast with a readable message when the manifest lacks this activity, instead of
        // failing later when it is started.
        if (!ActivityUtils.isActivityDeclared(context, activityClass)) {
            throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
        }
    }

    public static void launch(Context context, String url, String title, boolean isZoomAllowed) {

        Intent intent = new Intent(context.getApplicationContext(),
                activityClass);
        intent.putExtra("EXTRA_URL", url);

        if (title != null) {

            intent.putExtra("EXTRA_TITLE", title);
        }

        intent.putExtra("EXTRA_ZOOM_ALLOWED", isZoomAllowed);

        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. From an
        // activity it joins the caller's task, and only then is the enter transition applied.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);

        if (context instanceof Activity) {

            ((Activity) context).overridePendingTransition(TransitionIds.enter, 0);
        }
    }

    public static InappLinkWebViewClient attachBrowserClient(WebView webView,
                                                             String htmlString, boolean ajaxLinkHandling) {

        InappLinkWebViewClient browserClient = new InappLinkWebViewClient(null, true);
        webView.setWebViewClient(browserClient);
        return browserClient;
    }

    public void closeActivity(View v) {
        webView.stopLoading();
        finish();
        // An enter animation of 0 leaves the screen underneath still while this one plays the exit
        // animation.
        overridePendingTransition(0, TransitionIds.exit);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.inappBrowser);

        webView = (WebView) findViewById(ViewIds.webView);
        webView.setWebViewClient(client);

        webView.getSettings().setJavaScriptEnabled(true);



        final int version = Build.VERSION.SDK_INT;
        // Zoom is allowed by default when the extra is missing, for example in an intent not built
        // by launch.
        webView.getSettings().setBuiltInZoomControls(
                getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));

        // setDisplayZoomControls exists only from API 11. With it, zoom works by pinching without
        // on-screen buttons.
        if (version >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);

        titleView = (TextView) findViewById(ViewIds.titleText);
        // Without EXTRA_TITLE the field stays null, and TextView shows empty text for null.
        if (getIntent().hasExtra("EXTRA_TITLE")) {
            title = getIntent().getStringExtra("EXTRA_TITLE");
        }
        titleView.setText(title);

        url = getIntent().getStringExtra("EXTRA_URL");
        if (url != null) {

            webView.loadUrl(url);
        } else {
            String data = getIntent().getStringExtra("EXTRA_DATA");
            // The MIME type declares UTF-8, and a null encoding means the string is not read as
            // base64.
            webView.loadData(data, "text/html; charset=UTF-8", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the stop notice in onStop, which keeps GlobalAppMonitor's component count
        // balanced.
        GlobalAppMonitor.notifyComponentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlobalAppMonitor.notifyComponentStop(this);
    }
}
