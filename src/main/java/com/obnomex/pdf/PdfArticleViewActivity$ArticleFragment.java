/*
 * A fragment that shows one article, chosen by fragmentIdx from the owning
 * PdfArticleViewActivity's mediaItems, in a WebView it creates itself. The index comes from saved
 * state or from the arguments under "fragmentIdxARG". loadedFontSize records the activity's
 * fontSizeIdx at the last load, and reloadIfStale loads again only when the two differ. HTML items
 * load the URL that matches the font size, and JSON items are drawn by the activity's shared
 * ArticleTemplate.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.c.HtmlArticleMedia;
import com.obnomex.p4p.c.JsonArticleMedia;
import com.obnomex.p4p.c.Media;

@SuppressLint("SetJavaScriptEnabled")
public class PdfArticleViewActivity$ArticleFragment extends Fragment {

    protected WebView webView;
    /**
     * Starts at -1, which differs from every index the font buttons produce (0 to 2), so the first
     * reloadIfStale call always loads.
     */
    protected int loadedFontSize = -1;//internally, means 'needs to reload'
    protected int fragmentIdx = 0;

    public PdfArticleViewActivity$ArticleFragment() {
        super();
    }

    /**
     * Does nothing when the fragment is detached from its activity.
     */
    protected final void reloadIfStale() {
        PdfArticleViewActivity mActivity = (PdfArticleViewActivity) getActivity();
        if (mActivity != null && loadedFontSize != mActivity.fontSizeIdx) {
            loadArticle(fragmentIdx);
        }
    }

    /**
     * Does nothing when there is no view or activity; any error, including an out-of-range idx, is
     * printed and swallowed.
     */
    protected final void loadArticle(int idx) {
        try {
            PdfArticleViewActivity mActivity = (PdfArticleViewActivity) getActivity();
            if (webView != null && mActivity != null) {

                Media item = mActivity.mediaItems.get(idx);
                // Set before rendering, so a load that throws still counts as done at this size
                // and reloadIfStale will not retry it.
                loadedFontSize = mActivity.fontSizeIdx;
                //create article page
                if (item instanceof HtmlArticleMedia) {
                    // Despite its name, getPageTitle returns a URL: the small, normal or big
                    // variant for font index 0, 1 or anything else.
                    String url = mActivity.getPageTitle(idx);

                    webView.loadUrl(url);
                } else if (item instanceof JsonArticleMedia) {
                    mActivity.getRenderer().loadToWebView((JsonArticleMedia) item, webView, loadedFontSize);
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state takes priority; when created fresh, the fragment must have been given
        // arguments.
        if (savedInstanceState != null) fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
        else fragmentIdx = getArguments().getInt("fragmentIdxARG");

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 16) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // On first creation loadedFontSize is -1, so this loads the article into the new WebView.
        reloadIfStale();
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The WebView is stopped and destroyed before the reference is dropped; loadArticle's null
        // check then turns later calls into no-ops.
        webView.stopLoading();
        webView.destroy();
        webView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate and onCreateView read this same key back.
        outState.putInt("fragmentIdxARG", fragmentIdx);

    }

}
