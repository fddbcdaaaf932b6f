/*
 * Turns gestures on a HorizontalListView into list behavior: pressed highlighting of children,
 * scrolling, flinging, and item click, select and long-click callbacks. Hit testing compares each
 * child's on-screen rectangle with the event's raw screen coordinates. Scrolling changes
 * currentScrollX and re-lays out the list under the list view's lock, which ListDataObserver also
 * takes. Child index i maps to adapter position firstPosition + 1 + i.
 */
package com.obnomex.uilib;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {

	// instances:
	final HorizontalListView listView;

	// construction:
	ItemGestureListener(final HorizontalListView listView) {
		super();
		this.listView = listView;
	}

	// implementation:
	private static boolean isTouchInside(final MotionEvent ev, final View view) {

		final Rect viewRect = new Rect();

		final int[] twoNumbers = new int[2];
		// Using screen coordinates for both the view and the event keeps the test correct whatever
		// the parents' offsets or scroll.
		view.getLocationOnScreen(twoNumbers);
		final int left = twoNumbers[0];
		final int right = left + view.getWidth();
		final int top = twoNumbers[1];
		final int bottom = top + view.getHeight();
		viewRect.set(left, top, right, bottom);
		return viewRect.contains((int) ev.getRawX(), (int) ev.getRawY());

	}

	@Override
	public final boolean onDown(final MotionEvent e) {

		// Each new touch starts with interception off, and only onScroll turns it back on.
		this.listView.interceptTouch = false;
		for (int index = 0; index < this.listView.getChildCount(); index++) {
			final View child = this.listView.getChildAt(index);
			child.setPressed(isTouchInside(e, child));
		}
		return this.listView.stopScrolling();

	}

	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {

		for (int index = 0; index < this.listView.getChildCount(); index++) {
			this.listView.getChildAt(index).setPressed(false);
		}
		return this.listView.fling(velocityX);

	}

	@Override
	public final void onLongPress(final MotionEvent e) {

		if (this.listView.itemLongClickListener != null) {
			final int selected = this.listView.getChildCount();
			for (int index = 0; index < selected; index++) {
				final View child = this.listView.getChildAt(index);
				if (isTouchInside(e, child)) {
					// Example: with firstPosition 4, the third child (index 2) reports position 7.
					// Only the first child hit gets the callback.
					this.listView.itemLongClickListener
							.onItemLongClick(
									this.listView,
									child,
									this.listView.firstPosition + 1 + index,
									this.listView.adapter
									.getItemId(this.listView.firstPosition
											+ 1 + index));
					return;
				}
			}
		}

	}

	@Override
	public final boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {

		for (int index = 0; index < this.listView.getChildCount(); index++) {
			this.listView.getChildAt(index).setPressed(false);
		}
		this.listView.interceptTouch = true;
		// The lock keeps the offset change and relayout in step with ListDataObserver, which sets
		// resetPending under the same lock. Example: a drag of 12.8 px adds 12, since the cast
		// truncates.
		synchronized (this.listView) {
			this.listView.currentScrollX += (int) distanceX;
			this.listView.fillAndLayout();
		}
		// lastScrollX is copied outside the lock, after the layout has run.
		this.listView.lastScrollX = this.listView.currentScrollX;
		return true;

	}

	@Override
	public final boolean onSingleTapConfirmed(final MotionEvent e) {

		boolean result = false;
		// When neither listener is set, hit testing is skipped and the tap reports false.
		if ((this.listView.itemClickListener != null)
				|| (this.listView.itemSelectedListener != null)) {
			final int selected = this.listView.getChildCount();
			for (int index = 0; index < selected; index++) {
				final View view = this.listView.getChildAt(index);
				if (isTouchInside(e, view)) {
					if (this.listView.itemClickListener != null) {
						this.listView.itemClickListener.onItemClick(
								this.listView, view,
								this.listView.firstPosition + 1 + index,
								this.listView.adapter.getItemId(this.listView
										.firstPosition
										+ 1 + index));
						result = true;
					}
					// When both listeners are set, both fire for the same child, and the result is
					// true if either ran.
					if (this.listView.itemSelectedListener != null) {
						this.listView.itemSelectedListener.onItemSelected(
								this.listView, view,
								this.listView.firstPosition + 1 + index,
								this.listView.adapter.getItemId(this.listView
										.firstPosition
										+ 1 + index));
						result = true;
					}
					return result;
				}
			}
		}
		return result;

	}

	@Override
	public final boolean onSingleTapUp(final MotionEvent e) {

		for (int index = 0; index < this.listView.getChildCount(); index++) {
			this.listView.getChildAt(index).setPressed(false);
		}
		// Pressed state is cleared when the finger lifts, and returning false leaves the tap
		// unconsumed here.
		return false;

	}

}
