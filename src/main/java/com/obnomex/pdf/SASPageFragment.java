/*
 * Shows an ad banner as a pager page in place of PDF content. The five-argument constructor
 * records the pager index and the page's logical indices, fixes the site and format ids, and uses
 * the keywords argument as the page id. onCreateView inflates the banner with a white rotating
 * loader. onResume requests an ad on every resume, and onDestroy releases the banner.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public class SASPageFragment extends PageFragment {
	protected static final String TAG = SASPageFragment.class.getSimpleName();

	protected int siteId;
    protected String pageId;
    protected int formatId;
    /**
     * The keywords sent with each ad request are empty unless changed; the constructor's argument
     * goes to pageId instead.
     */
    protected String keywords = "";
    protected int[] pageIndexes;
    SASBannerView bannerView = null;

    /**
     * The no-argument constructor leaves the ids, page and indices at their defaults.
     */
    public SASPageFragment(){
        super();
    }
    public SASPageFragment( int i, PdfViewPage pg, int parity, String theKeywords, int layout) {
        pageIndex =i;
        pageIndexes = pg.getLogicalPageIdx();
        page =pg;
        siteId = 35176;
        pageId = theKeywords;
        formatId = 12167;
    }
    /**
     * Ad load results are routed to a BannerResponseHandler that holds this fragment.
     */
    protected SASAdView.AdResponseHandler responseHandler = new BannerResponseHandler(this);

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_ad_page, container, false);

        bannerView = (SASBannerView) view.findViewById(R.id.ad_banner);
        bannerView.setBackgroundColor(Color.WHITE);

        SASRotatingImageLoader sasRotatingImageLoader = new SASRotatingImageLoader(getActivity());
        sasRotatingImageLoader.setBackgroundColor(Color.WHITE);
        bannerView.setLoaderView(sasRotatingImageLoader);

        return view;
    }

    @Override
    public void onDestroy() {
        // The banner is released here because onCreateView created it.
        super.onDestroy();

        // On Destroy, call the bannerView.onDestroy() method
        bannerView.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new ad is requested on every resume, using the fields set by the constructor.
        bannerView.loadAd(siteId, pageId, formatId, true, keywords, responseHandler);
    }
	
	
}
