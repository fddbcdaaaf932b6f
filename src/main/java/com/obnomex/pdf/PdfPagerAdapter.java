package com.obnomex.pdf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;

/**
 * Pages one fragment per entry of the reader's page list and tells the reader which page is shown.
 */
final class PdfPagerAdapter extends FragmentStatePagerAdapter {
	final PdfReaderActivity activity;
	int currentIndex = -1;					// position of the page shown
	PageFragment currentFragment = null;	// fragment of the page shown

	PdfPagerAdapter(final PdfReaderActivity activity) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
	}

	final void attachTo(final ViewPager pager) {
		pager.setAdapter(this);
	}

	final void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Redraws the page shown after the delay, for example to show a search hit just selected.
	 */
	final void showPage(final int delayMS) {
		// Nothing is redrawn before the pager has shown a page, or after the shown fragment was
		// destroyed.
		if (currentFragment != null)
			currentFragment.onInvalidateDelayed(delayMS);
	}

	@Override
	public final Fragment getItem(final int position) {
		final PdfViewPage page = activity.pages.get(position);
		// A custom page may get its own fragment; when the reader returns null for it, the
		// standard page fragment is used.
		final PageFragment fragment = page.isCustom() ? activity.createPageFragmentFor(position, page) : null;
		return fragment != null ? fragment : PdfReaderActivity.createPageFragment(position);
	}

	@Override
	public final int getCount() {
		// With no page list yet the pager shows nothing instead of failing.
		return activity.pages == null ? 0 : activity.pages.size();
	}

	@Override
	public final int getItemPosition(final Object object) {
		// The fragment looks up its current position in the page list, which tells the pager after
		// refresh() whether to keep, move or drop it.
		return ((PageFragment) object).findIndexIn(activity.pages);
	}

	/**
	 * Called by the pager on every layout; only a change of the page shown is passed on.
	 */
	@Override
	public final void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
		super.setPrimaryItem(container, position, object);
		// The same fragment again, or one that isn't a page fragment: nothing changed, so no
		// callback runs twice.
		if (object == currentFragment || !(object instanceof PageFragment))
			return;
		final PageFragment previous = currentFragment;
		currentFragment = (PageFragment) object;
		currentIndex = position;
		final PdfViewPage page = activity.pages.get(position);
		activity.currentRawIds = page.getRawPageIdx();
		activity.currentLogicalIds = page.getLogicalPageIdx();
		activity.currentThumbIds = page.getLogicalPageNo();
		// On the first page shown there is no previous fragment, so no switch is reported.
		if (previous != null) {
			previous.onPageSwitched(currentFragment);
			currentFragment.onPageLeft(previous);
		}
		if (currentFragment instanceof PdfViewPageFragment) {
			// Told once the pager's fragment transaction is done, so that the reader may change its
			// page list (insertPage, restorePagePosition) from onPageLoaded.
			final PdfViewPageFragment shown = (PdfViewPageFragment) currentFragment;
			container.post(new Runnable() {
				@Override
				public void run() {
					activity.onPageFragmentLoaded(shown, position, page.getRawPageIdx(), page.getLogicalPageIdx(), page.getLogicalPageNo());
				}
			});
		}
		// This runs right away, before the posted onPageFragmentLoaded above.
		activity.onPageFragmentReady(currentFragment);
	}

	@Override
	public final void destroyItem(final ViewGroup container, final int position, final Object object) {
		super.destroyItem(container, position, object);
		// Forget the shown fragment once it is destroyed, so showPage doesn't redraw a fragment
		// the pager no longer holds.
		if (object == currentFragment)
			currentFragment = null;
		activity.onPageFragmentRemoved((PageFragment) object, position);
	}
}
