/*
 * Hosts the PDF reader: it opens the issue file through an OpenFileTask, builds the list of
 * logical pages the ViewPager shows, and moves the pager to pages chosen by links, intent extras,
 * saved state or callers. The opened document, its search adapter, content index, downloaded-pages
 * group and tile cache are static, so they outlive one activity instance, and onCreate reuses them
 * when the same file path is opened again. Pages, pagerAdapter and overlay exist only after
 * initReader; saved state that arrives earlier is held in savedState and replayed at the end of
 * initReader. Favourite and saved pages go to the BookmarkManager when AppConfig.showDialogs is
 * set, and to the downloaded pages group otherwise.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.obnomex.R;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cloud.BookmarkManager;
import com.obnomex.p4p.bookmarks.PageGroup;
import com.obnomex.p4p.c.HtmlArticleMedia;
import com.obnomex.p4p.c.Html5Media;
import com.obnomex.p4p.c.JsonArticleMedia;
import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.MediaIndex;
import com.obnomex.p4p.c.PdfPageMedia;
import com.obnomex.p4p.c.UrlMedia;
import com.obnomex.p4p.c.VideoMedia;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageSource;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.SplitPdfCore;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfReaderActivity extends BaseActivity implements EventListener, PageFlagsListener{
	public static final String TAG = PdfReaderActivity.class.getSimpleName();
	
	/**
	 * These reset, preview and release hooks do nothing here, and preview mode is always reported
	 * as off.
	 */
	public static void resetReader(){};
	public static boolean isPreviewMode(){return false;};
	public static void releaseReader(){};
	/**
	 * This cache is created by initReader only while it is null. closeReader does not clear it, so
	 * later reader instances reuse the same cache.
	 */
	protected static TileManager bitmapCache;
	/**
	 * onCreate sets this, and onDestroy clears it only when no open task was started.
	 */
	private static PdfReaderActivity instance = null;

	public static boolean isLegacyMode(){
		return false;
	}
	
	public static boolean isTabletMode(){
	    return false;
	}
	
	public static TileManager getBitmapCache(){
		return bitmapCache;
	}
	
	public static PdfReaderActivity getInstance(){
	    return instance;
	}
	
	public static PageSource getCurrentDocument(){
	    return document;
	}
	
	public static PageSource getDocument(){
	    return document;
	}
	
	public static MediaIndex getContentIndex(){
	    return contentIndex;
	}
	
	public static SearchResultAdapter getArticleSource(){
	    return articleSource;
	}

	protected static PageSource document = null; //the currently opened document, if any
	protected static SearchResultAdapter articleSource = null; //search adapter of the opened document, or null
	protected static MediaIndex contentIndex = null;
	protected static PageGroup downloadManager = null; //downloaded pages group or null if not applicable
	
	/**
	 * Each call builds a new fragment for the given page index; no fragment is cached or reused.
	 */
	protected static PdfViewPageFragment createPageFragment(int pageIdx){
		return new PdfViewPageFragment(pageIdx);
	};
	
	protected int thumbPadding, thumbSpacing;
	
	/**
	 * A directory becomes a split document only when a master password is available, and a
	 * successful open then also starts the PPD service. Any other path, including a directory with
	 * no password, is opened as a single PDFCore with the configured thumbnail width. The method
	 * returns null when open() fails.
	 */
	protected final PageSource openDocument(File file){
		PageSource doc =null;
		if(file.isDirectory() && super.getMasterPassword() != null){
			PageSource splitPdf =new SplitPdfCore(file);
			if(splitPdf.open()){
			    doc=splitPdf;
			    
			    PdfPPDService.startPpdService(this, super.getAppId(), super.getMasterPassword(), true); //start service for new file.
			}
		}else{
			PDFCore pdf=new PDFCore(file.getAbsolutePath(), PdfReaderConfig.thumbWidth);
			if(pdf.open()){
			    doc=pdf;
			}
		}
		return doc;
	}
	
	/**
	 * With PPD search on, the word-index provider is used when available, and inline document
	 * search is the fallback only if search is enabled and the document is available. If neither
	 * applies in that branch, articleSource keeps its previous value. Without PPD search,
	 * articleSource is either inline search or null. The result is also stored in the static
	 * articleSource.
	 */
	protected final SearchResultAdapter createRenderer(PageSource doc){
		if(super.isPpdSearchEnabled()){
			//Use PPD for search
			WordIndexSearchProvider renderer =new WordIndexSearchProvider(super.getIssueFolder(),doc);
			if(renderer.isAvailable()){
				articleSource =new SearchResultAdapter(renderer);
			}else if(super.isSearchEnabled() && doc.isAvailable()){
				//No search index was available, use inline document search instead
				articleSource =new SearchResultAdapter(doc);
			}
		}else{
			if(super.isSearchEnabled() && doc.isAvailable()){
				//Use inline document search
				articleSource =new SearchResultAdapter(doc);
			}else{
				articleSource =null;
			}
		}
		return articleSource;
	}

	/**
	 * This returns true only for a non-empty array whose every raw index maps to a downloaded
	 * page. A null or empty array gives false, and so does any exception, such as an index outside
	 * getDocumentPages() or no open document.
	 */
	protected final boolean isPagesDownloaded(int[] pageIdx){
		try{
			if(pageIdx != null && pageIdx.length>0){
				for(int i=0;i< pageIdx.length;i++){
					if(!isPageDownloaded(getDocumentPages()[pageIdx[i]])){
						return false;
					}
				}
				return true;
			}
		}catch(Throwable e){
		}
		return false;
	}
	
	
	/**
	 * This needs an open document, because it dereferences the static document with no null check.
	 */
	public static PageView[] getDocumentPages(){
		return document.getPages();
	}

	protected ViewPager pager;
	protected PdfPagerAdapter pagerAdapter;
	/**
	 * These are the logical pages in pager order. initReader builds the list, and insertPage and
	 * removePage edit it.
	 */
	protected List<PdfViewPage> pages;
	protected PdfPageAdapter overlay;
	protected int topBarHeight;
	protected int pageGap;
	protected int bottomBarHeight;
	protected int sideMargin;
	/**
	 * onCreate sets this from the current configuration. It decides in initReader whether pages
	 * are paired.
	 */
	private boolean portrait =true;
	/**
	 * This stays false until initReader finishes. onRestoreInstanceState checks it to choose
	 * between storing the bundle and applying it.
	 */
	private boolean initialized =false;
	private Bundle savedState =null;
	/**
	 * This comes from the supportsThumbnailOverlay resource; when it is false, show and hide
	 * requests are ignored.
	 */
	protected boolean overlayEnabled =true;
	protected ProgressIndicator progressIndicator;
	
	public final boolean isPortrait(){
		return portrait;
	}
	
	/**
	 * Bookkeeping runs first: the document is marked ready, the download group is dropped, and
	 * with dialogs on the first current page is saved as last read. Failures there are printed but
	 * do not stop the close. The static document and content index are then cleared, so the next
	 * onCreate opens the file again.
	 */
	@Override
	protected final void closeReader(){
		try{
			if(document != null)
				document.setReady(true);
			downloadManager =null;
			if(AppConfig.showDialogs){
				BookmarkManager.getInstance().setLastReadPage(super.getIssueId(), super.getCurrentPageIds()[0]);
				BookmarkManager.getInstance().init();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		document =null;
		contentIndex =null;
		finish();
	}
	
	/**
	 * This reattaches and refreshes the adapter after the page list changes. It then returns to
	 * the logical page that insertPage or removePage captured in pendingPageIds before the edit.
	 */
	public final void restorePagePosition(){
		if(pagerAdapter != null){
			pagerAdapter.attachTo(pager);
			pagerAdapter.refresh();
			
			if(pendingPageIds != null){
			    selectLogicalPage(pendingPageIds, false);
			}
		}
	}
	
	/**
	 * insertPage and removePage store the logical page ids shown before the edit;
	 * restorePagePosition reselects them.
	 */
	int[] pendingPageIds;
	
	public final int getPageCount(){
		return pages.size();
	}
	
	/**
	 * Returns null when the adapter's currentIndex falls outside the pages list.
	 */
	public final PdfViewPage getCurrentPage(){
		if(pagerAdapter.currentIndex < 0 || pagerAdapter.currentIndex >= pages.size())
			return null;
		return pages.get(pagerAdapter.currentIndex);
	}
	
	public final int getTopBarHeight(){
		return topBarHeight;
	}
	
	public final int getPageGap(){
		return pageGap;
	}

	public final int getBottomBarHeight(){
		return bottomBarHeight;
	}
	
	public final void onShowOverlayRequest(){
		showOverlay();
	}

	public final void onHideOverlayRequest(){
		hideOverlay();

	}

	/**
	 * This acts only when the current fragment is a PdfViewPageFragment, and it returns false
	 * otherwise so the caller can handle the request itself.
	 */
	public final boolean restoreCurrentView(){
		if(pagerAdapter.currentFragment != null && pagerAdapter.currentFragment instanceof PdfViewPageFragment){
			((PdfViewPageFragment)pagerAdapter.currentFragment).restoreView();
			return true;
		}
		return false;
	}
	
	/**
	 * Like restoreCurrentView, this acts only on a PdfViewPageFragment; here it calls releaseView
	 * on it.
	 */
	public final boolean scrollPageBackward(){
		if(pagerAdapter.currentFragment != null && pagerAdapter.currentFragment instanceof PdfViewPageFragment){
			((PdfViewPageFragment)pagerAdapter.currentFragment).releaseView();
			return true;
		}
		return false;
	}
	
	public final PdfPageAdapter getOverlay(){
		return overlay;
	}
	
	protected void onReaderReady(boolean result){
		
	};
	
	/**
	 * Returns false until initReader has created the overlay.
	 */
	public final boolean isOverlayShown(){
		if(overlay == null)
			return false;
		return overlay.isShowing();
	}

	/**
	 * Create list of logical pages based on PDF.
	 */
	private List<PdfViewPage> buildPages(PageSource pdf){
		// In two-page layout, a non-portrait page that is neither the first nor the last is paired
		// with the following page when that page is landscape; otherwise every page stands alone.
		// Each new logical page starts at the previous page's getEndIdx().
		List<PdfViewPage> lPages=new ArrayList<PdfViewPage>();
		int logicalPageIndex=0;
		
	    for(int i=0;i<pdf.getPageCount();i++){
	        PageView p1=pdf.getPage(i);
	        if(super.isSinglePageMode()){
	        	//Display all pages singularly
	            PdfViewPage newPage=new PdfViewPage(p1,logicalPageIndex);
	            lPages.add(newPage);
	            logicalPageIndex=newPage.getEndIdx();
	            continue;
	        }
	        
	        // Example with five pages where pages 1 and 2 are landscape: at i=1 the code looks at
	        // page 2 and pairs (1,2), and the loop continues at i=3. If page 2 were portrait, page
	        // 1 would stand alone and the loop would continue at page 2.
	        if(!p1.isPortrait() && i!=0 && i!=(pdf.getPageCount()-1)){
	        	// This moves ahead to look at the next page; i != last guarantees that page
	        	// exists.
	        	i++;
	        	PageView p2=null;
	        	if(i<pdf.getPageCount()){
	        		p2=pdf.getPage(i);
	        		if(p2.isLandscape()){
	        			//Display single pages and merge pairs of vertical pages.
	        			PdfViewPage newPage=new PdfViewPage(p1,p2,logicalPageIndex);
	        			lPages.add(newPage);
	        			logicalPageIndex=newPage.getEndIdx();
	        			continue;
	        		}
	        	}
	            PdfViewPage newPage=new PdfViewPage(p1,logicalPageIndex);
	            lPages.add(newPage);
	            logicalPageIndex=newPage.getEndIdx();
	            // This steps back so the loop's i++ lands on the page that was looked at but not
	            // used, and that page gets its own pass.
	            i--; //rewind to previous page
	            continue;
	        }
	        //Display pages singularly
	        PdfViewPage newPage=new PdfViewPage(p1,logicalPageIndex);
	        lPages.add(newPage);
	        logicalPageIndex=newPage.getEndIdx();
	    }
		return lPages;
	}
	
	/**
	 * Only rawPageIdx[0] is used. The method picks the first non-custom page whose one or two raw
	 * indices contain it, records that page's raw, logical and thumbnail ids, and jumps without
	 * animation. It returns false when no page matches.
	 */
	private boolean selectRawPage(int[] rawPageIdx, boolean animate){
		for(int i=0;i<pages.size();i++){
			PdfViewPage pg=pages.get(i);
			if(pg.isCustom())
				continue;
			int[] rawIdx=pg.getRawPageIdx();
			if(rawIdx.length==1 && rawIdx[0]==rawPageIdx[0]){
				currentRawIds=pg.getRawPageIdx();
				currentLogicalIds=pg.getLogicalPageIdx();
				currentThumbIds=pg.getLogicalPageNo();
				pager.setCurrentItem(i, false);
				return true;
			}else if(rawIdx.length==2 && (rawIdx[0]==rawPageIdx[0] || rawIdx[1]==rawPageIdx[0])){
				currentRawIds=pg.getRawPageIdx();
				currentLogicalIds=pg.getLogicalPageIdx();
				currentThumbIds=pg.getLogicalPageNo();
				pager.setCurrentItem(i, false);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With dialogs on, a page counts as downloaded when it has a bookmark for its page index;
	 * otherwise it counts when the download group holds its first revision id. With neither, the
	 * result is false.
	 */
	protected final boolean isPageDownloaded(PageView page){
		if(AppConfig.showDialogs){
			return BookmarkManager.getInstance().hasBookmark(super.getIssueId(), page.getPageIndex());
		}else if(downloadManager != null){
			return downloadManager.hasRevision(page.getRevisionIds()[0]);
		}
		return false;
	}
	
	/**
	 * Events are refused with false while the activity is not running. A bookmark update refreshes
	 * the overlay selection, and any event received while running returns true.
	 */
	@Override
	public final boolean onEvent(String eventName, Object data){
		if(!super.isRunning())
			return false;
		if(eventName.equals("evBookmarksUpdated") && overlay != null){
			overlay.reloadSelection();
		}
		return true;
	}
	
	/**
	 * Only the first media item of the list is handled, and dispatch depends on its type. Article
	 * media open only when an article class is configured. A PdfPageMedia jumps to its target
	 * logical page without animation. Unknown types return false.
	 */
	public boolean handleLink(List<Media> deferredMedia){
		Media media =deferredMedia.get(0);
		if (media == null)
			return false;
		
		if (media instanceof VideoMedia) {
		    VideoMedia video = (VideoMedia) media;
		    video.play(this, getText(R.string.mediaPlayerTitle));
		    return true;
		}
		
		if (media instanceof HtmlArticleMedia || media instanceof JsonArticleMedia) {
			return PdfReaderConfig.getInstance().articleClass == null ? false : PdfArticleViewActivity.launchArticle(this, media, contentIndex);
		}
		if (media instanceof Html5Media) {
			return PdfHTML5Activity.launchHtmlArticle(this, (Html5Media) media);
		}
		if (media instanceof UrlMedia) {
			UrlMedia urlMedia = (UrlMedia) media;
			urlMedia.open(this);
			return true;
		}
		if (media instanceof PdfPageMedia){
		    PdfPageMedia pageMedia=(PdfPageMedia) media;
		    selectLogicalPage(new int[]{pageMedia.getTargetPage()}, false);
		    return true;
		}
		return false;
	}

	/**
	 * A one-element array selects the first non-custom page whose logical indices contain that
	 * value. A two-element array matches on its second value, so with paired pages [3,4], asking
	 * for [2,3] lands on the pair. Longer arrays that start with -1000 select the custom page
	 * whose whole logical index array is equal. The current raw, logical and thumbnail ids are
	 * updated before the pager moves.
	 */
	public final boolean selectLogicalPage(int[] logicPageIdx, boolean animate){
		if(logicPageIdx.length ==1){
			for(int i=0;i<pages.size();i++){
				PdfViewPage pg=pages.get(i);
				if(pg.isCustom())
					continue;
				int[] logicIdx=pg.getLogicalPageIdx();
				if(logicIdx.length==1 && logicIdx[0]==logicPageIdx[0]){
					currentRawIds=pg.getRawPageIdx();
					currentLogicalIds=pg.getLogicalPageIdx();
					currentThumbIds=pg.getLogicalPageNo();
					pager.setCurrentItem(i, animate);
					return true;
				}else if(logicIdx.length==2 && (logicIdx[0]==logicPageIdx[0] || logicIdx[1]==logicPageIdx[0])){
					currentRawIds=pg.getRawPageIdx();
					currentLogicalIds=pg.getLogicalPageIdx();
					currentThumbIds=pg.getLogicalPageNo();
					pager.setCurrentItem(i, animate);
					return true;
				}
			}
		}else if(logicPageIdx.length ==2){
			for(int i=0;i<pages.size();i++){
				PdfViewPage pg=pages.get(i);
				if(pg.isCustom())
					continue;
				int[] logicIdx=pg.getLogicalPageIdx();
				if(logicIdx.length==1 && logicIdx[0]==logicPageIdx[1]){
					currentRawIds=pg.getRawPageIdx();
					currentLogicalIds=pg.getLogicalPageIdx();
					currentThumbIds=pg.getLogicalPageNo();
					pager.setCurrentItem(i, animate);
					return true;
				}else if(logicIdx.length==2 && (logicIdx[0]==logicPageIdx[1] || logicIdx[1]==logicPageIdx[1])){
					currentRawIds=pg.getRawPageIdx();
					currentLogicalIds=pg.getLogicalPageIdx();
					currentThumbIds=pg.getLogicalPageNo();
					pager.setCurrentItem(i, animate);
					return true;
				}
			}
		}else if(logicPageIdx[0]==-1000){
			//element start page
			for(int i=0;i<pages.size();i++){
				PdfViewPage pg=pages.get(i);
				if(!pg.isCustom())
					continue;
				if(Arrays.equals(logicPageIdx, pg.getLogicalPageIdx())){
					currentRawIds=pg.getRawPageIdx();
					currentLogicalIds=pg.getLogicalPageIdx();
					currentThumbIds=pg.getLogicalPageNo();
					pager.setCurrentItem(i, animate);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The base reader supplies no fragment here; subclasses can override it.
	 */
	protected PageFragment createPageFragmentFor(int currentItem, PdfViewPage pg){
		return null;
	}

	/**
	 * Phones get the compact tool panel.
	 */
	public final boolean isCompactLayout(){
		return !App.getInstance().isTablet();
	}

	/**
	 * The go-to action needs at least two logical pages, and it is off before initReader builds
	 * the list.
	 */
	public final boolean isGotoEnabled(){
		return pages != null && pages.size() > 1;
	}

	/**
	 * Where favourite pages go: the bookmarks, else the downloaded pages group; null hides the button.
	 */
	public final Object getFavoriteProvider(){
		return AppConfig.showDialogs ? BookmarkManager.getInstance() : downloadManager;
	}

	/**
	 * Where a cut-out is sent (loadThumbnail): the downloaded pages group; null hides the button.
	 */
	public final Object getSendTarget(){
		return downloadManager;
	}

	public void onPageLongPress(){
	}

	public void onPageObjectDraw(){
	}

	public void onSelectionMenuClick(){
	}

	public void onSelectionModeEnd(){
	}

	public void onTwoFingerTap(){
	}

	/**
	 * Returns null for an index past the end of the pages list.
	 */
	public final PdfViewPage getPage(int i){
	    if(i < pages.size())
	        return pages.get(i);
	    return null;
	}
	
	/**
	 * Each call starts a separate ThumbnailTask for the given page and bitmap.
	 */
	public final void loadThumbnail(PageView page, Bitmap thumb){
	    new ThumbnailTask(this, thumb, page).execute((Void) null);
	}
	
	/**
	 * The currently shown logical ids are saved before removal so restorePagePosition can return
	 * to them.
	 */
	public final void removePage(PdfViewPage page){
	    pendingPageIds =super.getLogicalPageIds();
	    pages.remove(page);
	}
	
	/**
	 * With dialogs on, each id is bookmarked at once. With a download group instead, a progress
	 * dialog is shown and a PageLoadTask is given the ids. With neither, nothing happens.
	 */
	public final void downloadPages(int[] pids){
		if(AppConfig.showDialogs){
			for(int i=0;i<pids.length;i++){
				BookmarkManager.getInstance().setBookmark(super.getIssueId(), pids[i]);
			}
		}else if(downloadManager != null){
		    super.showProgressDialog(R.string.savePageDialogMessage);
		    new PageLoadTask(this, pids);
		}
	}
	
	/**
	 * The ids are raw page indices. Without dialogs, every revision of each page is removed from
	 * the download group. The UI refresh is posted only when one of the two stores was changed;
	 * otherwise the method returns early.
	 */
	protected final void deletePages(int[] pids){
		if(AppConfig.showDialogs){
			for(int i=0;i<pids.length;i++){
				BookmarkManager.getInstance().unsetBookmark(super.getIssueId(), pids[i]);
			}
		}else if(downloadManager != null){
			for(int i=0;i <pids.length;i++){
				PageView p=getDocumentPages()[pids[i]];
				for(int i0=0;i0<p.getRevisionIds().length;i0++)
					downloadManager.removeRevision(p.getRevisionIds()[i0]);
			}
		}else
			return;
		runOnUiThread(new ReaderUpdateTask(this));
	}
	
	/**
	 * The current logical ids are captured even when the insert fails. An index equal to the size
	 * appends the page, and a larger index leaves the list unchanged and returns false.
	 */
	public final boolean insertPage(int pageIndex, PdfViewPage pageView){
	    boolean result=false;
        pendingPageIds =super.getLogicalPageIds();

        if(pageIndex <= pages.size()){
	    	pages.add(pageIndex, pageView);
	        result=true;
	    }
	    return result;
	}
	
	/**
	 * This posts a GotoPageTask that runs 500 ms later; it does nothing before the pager exists.
	 */
	public final void scheduleScrollCheck(final int pageParity){
		if(pager != null)
				pager.postDelayed(new GotoPageTask(this, 500), 500);
	}
	
	/**
	 * This and the following layout handlers ignore their View argument.
	 */
	public void layoutCloseReader(View b){
		closeReader();
	}
	
	
	
	public void layoutHideOverlay(View b){
		hideOverlay();
	}
	
	public void layoutOverlayBack(View b){
		if(overlay != null)
			overlay.collapse();
	}
	
	public void layoutShowOverlay(View b){
		showOverlay();
	}
	
	/**
	 * The overlay gets the first chance at a result; only results it does not handle reach the
	 * base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data){
		if(overlay == null || !overlay.handleActivityResult(requestCode, result)){
			super.onActivityResult(requestCode, result, data);
		}
	}
	
	/**
	 * When the overlay is disabled, hidden or missing, back closes the reader only if there is no
	 * current fragment or the current fragment is not page-ready; otherwise back does nothing.
	 * When the overlay is shown, back collapses it instead.
	 */
	@Override
	public void onBackPressed(){
		if(!overlayEnabled || !isOverlayShown() || overlay == null){
		    if(pagerAdapter == null || pagerAdapter.currentFragment == null || !pagerAdapter.currentFragment.isPageReady()){
	            closeReader();
	        }
		}else if(overlay != null){
			overlay.collapse();
		}
	}
	
	/**
	 * A false result means the file could not be opened, so the activity finishes. Portrait mode
	 * gives one logical page per document page, and landscape uses buildPages pairing. The cache,
	 * adapter and overlay must exist before the intent extras select a start page.
	 */
	protected final void initReader(final boolean result){
    	if(!result){
		    finish(); //document not found
    	}else{
    		if(portrait){
    			//one logical page for every document page
    			List<PdfViewPage> lPages= new ArrayList<PdfViewPage>();
    			int logicalPageIndex=0;
    			for(int i=0;i<document.getPageCount();i++){
    				PdfViewPage newPage=new PdfViewPage(document.getPage(i), logicalPageIndex);
    				lPages.add(newPage);
    				logicalPageIndex=newPage.getEndIdx();
    			}
    			pages= lPages;
    		}else{
    			pages= buildPages(document);
    		}
    		
    		// The cache is created only once. Its thumbnail budget is the smallest of a third of
    		// the cache, thumbHeight MiB and 64 MiB. For example, a cache of 96,000,000 and
    		// thumbHeight 200 give min(32,000,000, 209,715,200, 67,108,864) = 32,000,000.
    		if(bitmapCache == null){
    			bitmapCache =new TileManager(super.getIssueFolder(), computeCacheSize(), Math.min(computeCacheSize()/3, Math.min(PdfReaderConfig.thumbHeight<<20,64<<20)));
    		}
    		PdfView.clearMenu();
    		pagerAdapter =new PdfPagerAdapter(PdfReaderActivity.this);
    		pager.setAdapter(pagerAdapter);
    		overlay =new PdfPageAdapter();
    		bitmapCache.requestThumbsForAllPages();
    		
    		//Check if any custom page is to be displayed
    		if(getIntent() != null){	
	    		// A logical start page takes precedence over a raw start page when both extras are
	    		// present.
	    		if(getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
	    			selectLogicalPage(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
	    		else if(getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")){
	    		    selectRawPage(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
	    		}
    		}
    		
    		// This is set before the saved state is replayed, so onRestoreInstanceState applies
    		// the bundle instead of storing it again.
    		initialized=true;
    		if(savedState != null){
    		    onRestoreInstanceState(savedState);
    		    savedState=null;
    		}
    		onReaderReady(result);
    	}
	}
	
	/**
	 * The result is the largest of 24,000,000, eight full-screen ARGB frames and half the heap.
	 * For example, a 1080x1920 screen gives 66,355,200 and a 256 MiB heap gives 134,217,728, so
	 * 134,217,728 is returned. This method also sets largeScreen when the display density is above
	 * 1.6.
	 */
	private int computeCacheSize(){
        // Use half of the available memory, capped at Integer.MAX_VALUE.
		long maxMem =Runtime.getRuntime().maxMemory();
		long cacheSize =((maxMem<=Integer.MAX_VALUE ? maxMem : Integer.MAX_VALUE)>>1);
		Display display =getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		if(outMetrics.density>1.6f)
			largeScreen = true;
		int displaySize=(int) (outMetrics.widthPixels *outMetrics.heightPixels*4*8); //8 full-screen ARGB pages
		return Math.max(24000000,Math.max(displaySize,(int)cacheSize));
	}
	
	/**
	 * This is non-null once openFile has started a task, and onDestroy uses it to choose its
	 * cleanup.
	 */
	OpenFileTask openTask =null;
	
	/**
	 * Returns true only when the file exists and the open task was started. Any exception, such as
	 * a null path, gives false, and onCreate then finishes.
	 */
	private boolean openFile(){
	    boolean result=false;
		try{
			File file=new File(super.getFilePath());
			if(file.exists()){
			    openTask=new OpenFileTask(this);
			    openTask.execute(file);
			    result=true;
		    }
		}catch(Throwable e){
		}
		return result;
	}
	
	
	
	protected void onPageLoaded(PdfViewPageFragment pageView, int pageNext, int[] ids, int[] rids, int[] tids){
	}
	
	/**
	 * The ready update is posted to the UI thread, and only when page updates are enabled.
	 */
	void onPageFragmentReady(PageFragment fragment){
		if(super.isPageUpdateEnabled()){
			runOnUiThread(new PageReadyTask(this));
		}
	}
	
	void onPageFragmentRemoved(PageFragment fragment, int position){
	}
	
	/**
	 * The ids are the logical ids and the rids the raw ids of the loaded pages. The order is: a
	 * delayed invalidate, the subclass hook, the overlay selection, opening at most one HTML5
	 * widget (the labelled break stops at the first), and finally the last-read bookkeeping.
	 */
	void onPageFragmentLoaded(PdfViewPageFragment fragment, int pageNext, int[] ids, int[] rids, int[] tids){
		fragment.onInvalidateDelayed(500);
		onPageLoaded(fragment, pageNext, ids, rids, tids);
		if(overlay != null){
			overlay.setSelection(ids);
		}
		//open the first HTML5 widget found on the shown pages
		pageLoop:
		for(int i=0;i<ids.length;i++){
			List<Media> pageMedia=fragment.getTilesFor(ids[i]);
			if(pageMedia != null){
				for(int i0=0;i0<pageMedia.size();i0++){
					Media item=pageMedia.get(i0);
					if(item instanceof Html5Media){
						PdfHTML5Activity.launchHtmlArticle(this, (Html5Media) item);
						break pageLoop;
					}
				}
			}
		}
		// Bookkeeping is skipped for negative issue ids. Bookmarks store the first logical id,
		// while the verbose-logging path stores the first raw id.
		if(super.getIssueId() >= 0){
			if(AppConfig.showDialogs){
				BookmarkManager.getInstance().setLastReadPage(super.getIssueId(), ids[0]);
			}
			if(AppConfig.verboseLogging){
				PdfReaderConfig.saveLastPage(super.getIssueId(), rids[0]);
			}
		}
	}
	
	/**
	 * Cleanup happens only when no open task was started. The instance is then cleared, and if no
	 * document is open the process exits.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(openTask == null){
			instance =null;
			if(document == null){
				System.exit(0);
			}
		}
	}
	
	/**
	 * This is set only by computeCacheSize.
	 */
	private boolean largeScreen =false;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// If a document from another path is still open, closeReader clears the static document,
		// content index and download group and calls finish().
		if(document != null && !document.getPath().equals(super.getFilePath())){
			//don't use the same document
			closeReader();
		}
		
		initialized =false;
		savedState =null;
		
		pageGap =getResources().getDimensionPixelSize(R.dimen.pageGap);
		topBarHeight =getResources().getDimensionPixelSize(R.dimen.topBarHeight);
		bottomBarHeight =getResources().getDimensionPixelSize(R.dimen.bottomBarHeight);
		sideMargin=getResources().getDimensionPixelSize(R.dimen.sideMargin);
		thumbPadding =getResources().getDimensionPixelSize(R.dimen.thumbPadding);
		thumbSpacing =getResources().getDimensionPixelSize(R.dimen.thumbSpacing);
		overlayEnabled =getResources().getBoolean(R.bool.supportsThumbnailOverlay);
		// The instance is published before the layout is set up.
		instance =this;
		
		setContentView(R.layout.page_collection);
		pager=(ViewPager) findViewById(R.id.page_pager);
		pager.setSaveEnabled(false);

		if(pager == null){
			//could not load collection view
			finish();
			return;
    	}else{
    		// Orientation is read only here, at creation, and it decides page pairing in
    		// initReader.
    		portrait=getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    		progressIndicator = new ProgressIndicator(this, R.id.page_progress_indicator, R.id.page_progress_indicator_title);
       		// The progress indicator starts unless the reader is in PPD mode.
       		if(!super.isPpdMode()){
       		    progressIndicator.start();
       		}
       		// An already open static document is reused directly. Otherwise a background open is
       		// started, and the activity finishes if that cannot start.
       		if(document != null){
				initReader(true);
       		}else if(!openFile()){
	            finish();
		        return;
	        }
    	}
	}
	
	
	/**
	 * This is registered in onStart only in PPD mode and released in onStop.
	 */
	private PdfPPDService$PPDBroadcastReceiver ppdReceiver;

	@Override
	protected void onStart(){
		// In PPD mode, every start registers a receiver and starts the service again. The progress
		// indicator's visibility follows the overlay.
		super.onStart();
		if(super.isPpdMode()){
			ppdReceiver = PdfPPDService.registerPpdReceiver(this, super.getAppId(), this);
			PdfPPDService.startPpdService(this, super.getAppId(), super.getMasterPassword(), true);
		}
		if(progressIndicator != null)
		    progressIndicator.setVisible(isOverlayShown());
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		if(ppdReceiver != null){
			this.unregisterReceiver(ppdReceiver);
			ppdReceiver = null;
		}
    }

    @Override
    public final void onPageFlagsChanged(boolean[] flags){
        // Only split documents take the flags directly; the UI status update is posted for every
        // document.
        if(document != null && document instanceof SplitPdfCore){
            SplitPdfCore pdf=(SplitPdfCore) document;
            pdf.setEnabledPages(flags);
        }
        runOnUiThread(new PageStatusUpdateTask(this, flags));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // Bundles that arrive before initReader are held, and initReader replays them through this
        // method.
        if(!initialized){
            savedState=savedInstanceState;
        }else{
            int[] pi=savedInstanceState.getIntArray("logicalPageIdx");
            if(pi != null){
                selectLogicalPage(pi, false);
            }
            if(savedInstanceState.getBoolean("isOverlayShown", false) == true){
                showOverlay();
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        EventBus.register("evBookmarksUpdated", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putIntArray("logicalPageIdx", super.getLogicalPageIds());
        outState.putBoolean("isOverlayShown", isOverlayShown());
    }

    private void showOverlay(){
		// Showing needs the overlay, current page ids and overlay support; the progress indicator
		// is shown together with the panel.
		if(overlay != null && super.getCurrentPageIds() != null && overlayEnabled){
			overlay.showPages(super.getCurrentPageIds());
			if(progressIndicator != null)
			    progressIndicator.setVisible(true);
		}
	}
    
    private void hideOverlay(){
		// The progress indicator is hidden together with the panel, and only when the overlay is
		// supported.
		if(overlay != null && overlayEnabled){
			overlay.hidePanel();
			if(progressIndicator != null)
			    progressIndicator.setVisible(false);
		}
	}
    
    
}
