/*
 * Hosts the PdfView for one page of the reader, with the page looked up in the reader activity by
 * this fragment's index. Most host callbacks delegate to the activity singleton, so the activity
 * must exist before this fragment is created or asked for tiles. onCreateView creates the view and
 * binds it to this fragment as its document. The page-change callbacks then adjust the view's
 * alignment and schedule redraws.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.MediaIndex;
import com.obnomex.pdf.BitmapLoadListener;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * This fragment can contain
 * the viewer part of the PDF reader
 */
public class PdfViewPageFragment extends PageFragment implements BitmapLoadListener, TileHost {
	private static final String TAG = PdfViewPageFragment.class.getSimpleName();
	PdfView view;
	MediaIndex source;

	@Override
	public final void onBitmapLoaded(Tile tile) {}

	@Override
	public final boolean updateTiles(List<Media> itemsToLoad) {
		return PdfReaderActivity.getInstance().handleLink(itemsToLoad);
	}

	/**
	 * Loads the content index lazily; null means no index is available yet.
	 */
	@Override
	public final List<Media> getTilesFor(int pageNumber) {
		if (source == null)
			source = PdfReaderActivity.getInstance().getContentIndex();
		return source == null ? null : source.getMediaForPage(pageNumber);
	}

	@Override
	public final boolean isLoading() {
		return PdfReaderActivity.getInstance().isPortrait();
	}

	/**
	 * Chooses the pending check that matches the current orientation.
	 */
	@Override
	public final boolean hasPendingTiles() {
		return PdfReaderActivity.getInstance().isPortrait() ?
				PdfReaderActivity.getInstance().hasPendingPortrait() :
				PdfReaderActivity.getInstance().hasPendingLandscape();
	}

	@Override
	public final TileManager getOwner() {
		return PdfReaderActivity.getInstance().getBitmapCache();
	}

	@Override
	public final boolean isReady() {
		return PdfReaderActivity.getInstance().isOverlayShown();
	}

	@Override
	public final boolean isZoomed() {
		// Compares page objects by identity, so this is true only for the activity's current page
		// instance.
		return PdfReaderActivity.getInstance() != null && PdfReaderActivity.getInstance().getCurrentPage() == page;
	}

	@Override
	public final void recycleTiles() {
		PdfReaderActivity.getInstance().onShowOverlayRequest();
	}

	@Override
	public final void clearTiles() {
		PdfReaderActivity.getInstance().onHideOverlayRequest();
	}

	@Override
	public final void onPageLeft(PageFragment previous) {
		// Aligns left when this page comes after the one left behind. It then repaints now and
		// again after one second, and refreshes the menu views.
		if (view != null) {
			view.setAlignLeft(pageIndex > previous.pageIndex);
			view.postInvalidate();
			view.postInvalidateDelayed(1000);
			view.findMenuViews();
		}
	}

	@Override
	public final void onPageSwitched(PageFragment parent) {
		if (view != null) {
			view.setAlignLeft(pageIndex > parent.pageIndex);
			view.postInvalidate();
		}
	}

	@Override
	public final void onInvalidateDelayed(int delayMS) {
		if (view != null)
			view.postInvalidateDelayed(delayMS);
	}

	@Override
	public final boolean isPageReady() {
		return view != null && view.cancelMode();
	}

	public final void releaseView() {
		if (view != null)
			view.startDraw();
	}

	public final void restoreView() {
		if (view != null)
			view.startCrop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Requests thumbnails for whichever halves of the page exist.
		PdfViewPage container = getPage();
		if (container.leftPage != null)
			PdfReaderActivity.getInstance().getBitmapCache().requestThumbTile(container.leftPage.getPageIndex(), this);
		if (container.rightPage != null)
			PdfReaderActivity.getInstance().getBitmapCache().requestThumbTile(container.rightPage.getPageIndex(), this);
	}

	public PdfViewPageFragment() {
		super();
	}

	/**
	 * The index must be set before getPage, which uses it to look up the page.
	 */
	public PdfViewPageFragment(int index) {
		super();
		this.pageIndex = index;
		this.source = PdfReaderActivity.getInstance().getContentIndex();
		this.page = getPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pdf_reader_page, container, false);
		this.view = (PdfView) view.findViewById(R.id.pdf_view);
		this.view.setDocument(this);
		// Aligns left when the current page comes before this one or is this one.
		this.view.setAlignLeft(PdfReaderActivity.getInstance().getCurrentPage().isBefore(getPage()) || isZoomed());
		return view;
	}

	@Override
	public final PdfViewPage getPage() {
		PdfViewPage page1 = PdfReaderActivity.getInstance().getPage(pageIndex);
		// Custom pages are not shown by this fragment and resolve to null.
		return !page1.isCustom() ? page1 : null;
	}
}
