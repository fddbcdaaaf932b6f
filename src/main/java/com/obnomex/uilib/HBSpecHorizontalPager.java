/*
 * Lays out pages of differing widths in one row, with child 0 shifted so its right edge meets the
 * pager's right edge. The scroll x for page n is the summed width of children 1 to n, which puts
 * page n's right edge at the pager's right edge as well. snapToPage and smoothScrollToPage choose
 * a page and start the scroller. computeScroll applies the scroll each frame and commits
 * targetPage to currentPage when the scroll ends.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class HBSpecHorizontalPager extends HorizontalPager {

	public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Example: a 1000 px pager with an 800 px child 0 gives offset 200, which is not added.
	 * Children 1 and 2 of 600 and 700 px make target 2 equal 1300.
	 */
	private int getScrollTargetForPage(int target) {

		int offset = 0;
		for (int c = 1; c <= target && c < getChildCount(); c++) {
			offset += getChildAt(c).getMeasuredWidth();
		}
		return offset;

	}

	private int getCenterOffset() {
		// Child 0 starts at the pager width minus its own width, e.g. 1000 - 800 = 200; with no
		// children the offset is 0.
		return getChildCount() > 0 ? getMeasuredWidth()
				- getChildAt(0).getMeasuredWidth() : 0;
	}

	private int sumChildWidths(int iMax) {
		int sum = 0;
		for (int c = 1; c <= iMax && c < getChildCount(); c++) {
			sum += getChildAt(c).getMeasuredWidth();
		}
		return sum;
	}

	@Override
	protected final void snapToPage() {

		int width = getWidth();

		int scrollX = getScrollX();

		int currentScreen = this.currentPage;
		int whichScreen = currentScreen;
		// dx is how far the scroll sits from the current page's resting x; moving past a quarter
		// of the width changes page, so with width 1000, dx -300 picks the previous page while dx
		// -200 stays.
		int dx = scrollX - sumChildWidths(currentPage);
		if (dx < 0 && currentPage != 0 && width / 4 < -dx) {

			whichScreen--;
		}
		else if (dx > 0 && currentPage + 1 != getChildCount()
				&& width / 4 < dx) {
			whichScreen++;
		}
		scrollToPage(whichScreen);
	}

	@Override
	protected final void smoothScrollToPage(int page, int lastScreen) {
		lastScreen = page;
		// Clamping sends an out-of-range page to the first or last page.
		targetPage = Math.max(0, Math.min(lastScreen, getChildCount() - 1));
		int delta = sumChildWidths(targetPage) - getScrollX();
		// Duration grows with distance at 500 ms per pager width: delta 600 on a 1000 px pager
		// takes 300 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0,
				(int) (((float) Math.abs(delta) / (float) getWidth()) * 500f));
		invalidate();
	}

	@Override
	public final void computeScroll() {

		// While the scroller runs, its x is applied and another frame is requested; on the first
		// call after it ends, the target becomes currentPage and targetPage returns to -1, so this
		// happens once.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
		else if (targetPage != -1) {

			currentPage = Math.max(0,
					Math.min(targetPage, getChildCount() - 1));
			targetPage = -1;
		}

	}

	/**
	 * Set the base x-position of the first child in the pager.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		if (isInEditMode()) {
			return;
		}
		int childLeft = getCenterOffset();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth,
						child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}

	}

	/**
	 * Set our size.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ViewSwitcher can only be used in EXACTLY mode.");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ViewSwitcher can only be used in EXACTLY mode.");
		}
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		this.setMeasuredDimension(width, height);

		final int count = getChildCount();
		int widthMeasureMode = MeasureSpec.AT_MOST;
		int widthMeasureHint = MeasureSpec.makeMeasureSpec(width,
				widthMeasureMode);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureHint, heightMeasureSpec);
		}

		// After a restore the view jumps straight to the current page; the zero-length startScroll
		// puts the scroller at the same x, so computeScroll does not move it elsewhere.
		if (restoring) {
			int offset = sumChildWidths(currentPage);
			this.scrollTo(offset, 0);
			scroller.startScroll(offset, 0, 0, 0);
		}
		else if (width != this.lastWidth) {
			Display dp = ((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			int oldWidth = dp.getWidth();

			targetPage = Math.max(0,
					Math.min(getPendingPage(), getChildCount() - 1));

			int delta = getScrollTargetForPage(targetPage) - this.getScrollX();
			// A zero-duration scroll: the next computeScroll lands on the pending page at once and
			// then commits it as currentPage.
			scroller.startScroll(this.getScrollX(), 0, delta, 0, 0);

		}

		// Keeping the width makes the width-change branch run only when the width actually
		// changes.
		lastWidth = width;
	}

}
