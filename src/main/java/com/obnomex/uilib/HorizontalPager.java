/*
 * Lays its children side by side, each measured to the pager's own size, and moves between them by
 * horizontal scrolling. A drag scrolls directly with the finger. On release, snapToPage picks the
 * page under the middle and smoothScrollToPage animates there with a Scroller. computeScroll
 * drives that animation and makes targetPage the current page once it ends. Measuring and saving
 * state go through getPendingPage, so a page still being scrolled to is kept.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager of side-by-side children, each as wide as the pager. A horizontal drag moves the pages with
 * the finger; on release the pager snaps to a page. Subclasses may lay out and snap differently.
 */
public class HorizontalPager extends ViewGroup {

	protected int currentPage = 0;
	/**
	 * Page the scroller is moving to, or -1 when none.
	 */
	protected int targetPage = -1;
	protected Scroller scroller;
	/**
	 * Set when the current page comes from saved state; cleared by the next touch.
	 */
	protected boolean restoring = false;
	protected int lastWidth = -1;
	private float lastX;
	private boolean dragging = false;
	private final int touchSlop;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getPendingPage() {
		// During an animated scroll this is the page being moved to; otherwise it is the page at
		// rest.
		return targetPage != -1 ? targetPage : currentPage;
	}

	public void scrollToPage(int page) {
		smoothScrollToPage(page, currentPage);
	}

	/**
	 * Snaps to the page that covers the middle of the pager.
	 */
	protected void snapToPage() {
		int width = getWidth();
		// Integer division picks the page holding the pager's centre: width 400 and scrollX 650
		// give (650 + 200) / 400 = 2. Before there is any width, the current page is kept.
		scrollToPage(width > 0 ? (getScrollX() + width / 2) / width : currentPage);
	}

	protected void smoothScrollToPage(int page, int lastScreen) {
		// Clamped to the children: page 7 with 5 children becomes 4, and with no children the
		// result is 0.
		targetPage = Math.max(0, Math.min(page, getChildCount() - 1));
		int delta = targetPage * getWidth() - getScrollX();
		// Duration in milliseconds equals the distance in pixels, so a 300 px move takes 300 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (targetPage != -1) {
			currentPage = targetPage;
			targetPage = -1;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		if (width != lastWidth) {
			// A new width, as after rotation, moves the scroll so the pending page lines up with
			// the new page size.
			scrollTo(getPendingPage() * width, 0);
		}
		lastWidth = width;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Gone children take no space, so later children shift left into it.
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
				childLeft += child.getMeasuredWidth();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - lastX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any animated scroll where it is.
			scroller.forceFinished(true);
			restoring = false;
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Content follows the finger: moving it 30 px left scrolls 30 px right.
			scrollBy(Math.round(lastX - ev.getX()), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			snapToPage();
			break;
		}
		return true;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("superState", super.onSaveInstanceState());
		state.putInt("currentPage", getPendingPage());
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be the Bundle written by onSaveInstanceState above. The saved page
		// becomes current and a new layout is requested.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("superState"));
		currentPage = bundle.getInt("currentPage");
		restoring = true;
		requestLayout();
	}
}
