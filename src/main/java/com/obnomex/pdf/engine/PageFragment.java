/*
 * Base fragment tied to one PdfViewPage and its position, with empty callbacks that subclasses
 * override to redraw when the pages change.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.List;

public class PageFragment extends Fragment {
	protected PdfViewPage page;
	protected int pageIndex = -2;

	public PageFragment() {
		super();
		setRetainInstance(false);
	}

	/**
	 * Returns -1 when the assigned page object sits in the list at this fragment's own index.
	 * Returns -2 when it sits elsewhere, is absent, or no page is assigned.
	 */
	public final int findIndexIn(List<PdfViewPage> viewPages) {
		if (page != null) {
			for (int i = 0; i < viewPages.size(); i++) {
				if (viewPages.get(i) == page) {
					return (i == pageIndex && i != -2)
							? -1
							: -2;
				}
			}
		}

		return -2;
	}

	// empty callbacks for triggering re-draws within specific pages
	public void onInvalidateDelayed(int delayMS) {
	}

	public void onPageSwitched(PageFragment fragment) {
	}

	public void onPageLeft(PageFragment fragment) {
	}

	public boolean isPageReady() {
		return false;
	}

	public final PdfViewPage getAssignedPage() {
		return page;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public String toString() {
		return "Fragment: " + page;
	}
}
