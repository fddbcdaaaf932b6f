/*
 * Shows the impressum.html page in a web view. It prefers the text the app monitor returns for
 * that name and falls back to the bundled asset when that is null. The choice is made again on
 * every resume.
 */
package com.obnomex.cobi;

import android.os.Bundle;
import android.webkit.WebView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;

public class InfoActivity extends CBActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_info);
        webView = (WebView) findViewById(R.id.infoWebView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String site = App.getInstance().getMonitor().getText("impressum.html");
        if (site == null)
            webView.loadUrl("file:///android_asset/impressum.html");
        else
            webView.loadDataWithBaseURL(null, site, "text/html", "UTF-8", null);
    }
}
