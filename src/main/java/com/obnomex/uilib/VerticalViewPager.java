package com.obnomex.uilib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This class swaps around X/Y values for motion events, allowing us to create a vertically-scrolling ViewPager.
 */
public class VerticalViewPager extends ViewPager {
	private int transformMode = 0;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		// This transformer cancels the horizontal slide and moves pages vertically.
		setPageTransformer(true, new VerticalPageTransformer(this, (byte) 0));
		setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
	}

	/**
	 * Maps Y proportionally onto the X range and back, in place on the same event. For a 1000x2000
	 * view, y = 500 becomes x = 250 and x = 100 becomes y = 200. Needs a non-zero size.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();

		float newX = (ev.getY() / height) * width;
		float newY = (ev.getX() / width) * height;

		ev.setLocation(newX, newY);

		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The mapping is its own inverse, so a second call restores the original coordinates.
		swapXY(ev); // return touch coordinates to original reference frame for any child views
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}
}
