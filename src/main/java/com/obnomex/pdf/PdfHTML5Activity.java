/*
 * An activity that shows a local HTML5 item in a WebView. launchHtmlArticle turns the media's
 * index file into a file URI and passes it as "EXTRA_URI" to the class configured in
 * PdfReaderConfig. onCreate reads that URI and finishes without a layout when it is missing. The
 * WebView is set up and loaded in onStart, so it loads each time the activity becomes visible, and
 * it is cleared in onStop. Both the chrome client and the view client are constructed with this
 * activity.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.R;
import com.obnomex.p4p.c.Html5Media;

import java.io.File;

public class PdfHTML5Activity extends BaseActivity {

    public static final String logTag = PdfHTML5Activity.class.getSimpleName();

    private String articleUrl = null;
    String baseUrl = "";
    WebChromeClient chromeClient = new HtmlChromeClient(this);
    private WebViewClient viewClient = new PdfHtmlViewClient(this);
    private WebView webView;
    ProgressBar progressBar;

    /**
     * Returns true only after startActivity succeeds. It returns false when no class is configured
     * or when anything throws.
     */
    public static boolean launchHtmlArticle(Activity activity, Html5Media media) {
        boolean success = false;
        try {
            if (PdfReaderConfig.getInstance().html5Class != null) {
                Uri href;
                {
                    File index = media.getIndexFile();
                    href = Uri.fromFile(index);
                }

                if (href != null) {
                    Intent intent = new Intent(activity, PdfReaderConfig.getInstance().html5Class);
                    intent.putExtra("EXTRA_URI", href.toString());

                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.pdf_modal_enter, 0);
                    success = true;
                }
            }
        } catch (Throwable t) {
            Log.e(logTag, "Error launching article", t);
        }

        return success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            articleUrl = getIntent().getStringExtra("EXTRA_URI");
        } catch (Throwable t) {
        }

        try {
            Uri fileUri = Uri.parse(articleUrl);
            baseUrl = articleUrl.substring(0, articleUrl.lastIndexOf(fileUri.getLastPathSegment()));
        } catch (Throwable t) {
        }

        // Without a URI the activity closes before setting its layout.
        if (articleUrl == null) finish();
        else {
            setContentView(R.layout.pdf_html5_activity);
            webView = (WebView) findViewById(R.id.webview);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the foreground reloads articleUrl.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        // This later call overrides the false set above, so built-in zoom is on; from API 11 its
        // on-screen controls are hidden.
        webView.getSettings().setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        //configure progressbar
        progressBar = (ProgressBar) findViewById(R.id.webprogressbar);

        //init
        webView.loadUrl(articleUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clearCache(false) clears only the in-memory cache and keeps the disk files.
        webView.clearView();
        webView.clearCache(false);
    }

    /**
     * Shared by the layout's close button and by back; it plays the modal exit animation.
     */
    public void closeActivity(View v) {
        finish();
        overridePendingTransition(0, R.anim.pdf_modal_exit);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

}
