package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Class to create a Horizontal ListView, similar to how Galleries lay out. API
 * is almost the standard ListView api.
 * 
 * @see {@link android.widget.ListView}
 * */
public class HorizontalListView extends AdapterView {

	protected ListAdapter adapter;
	AdapterView.OnItemSelectedListener itemSelectedListener;
	AdapterView.OnItemClickListener itemClickListener;
	AdapterView.OnItemLongClickListener itemLongClickListener;
	private GestureDetector gestureDetector;
	private boolean dirtyWidth;
	private SparseIntArray itemWidths;
	private float averageItemWidth;

	/** Gesture Listener for touch events **/
	private GestureDetector.OnGestureListener gestureListener;

	public boolean autoFill = true;

	/**
	 * Scroller instance for scrolling
	 * */
	protected Scroller scroller;

	/**
	 * Current scroll x, taken from the scroller while it is running
	 */
	protected int currentScrollX;

	/** Scroll x of the last layout pass **/
	protected int lastScrollX;

	/**
	 * Next adapter positions to add on the left and on the right
	 * 
	 * @see fillAndLayout()
	 * */
	int firstPosition = -1;
	/**
	 * Children always hold adapter positions firstPosition + 1 through lastPosition - 1.
	 * setSelection relies on this.
	 */
	private int lastPosition = 0;

	/**
	 * Estimated from the average item width, so it is approximate when items differ in width.
	 */
	private int maxScroll = Integer.MAX_VALUE;
	/**
	 * After layout this is the x of the first child. It grows by the width of each child dropped
	 * on the left and shrinks by each child added there.
	 */
	private int removedWidth = 0;

	/** Watches the adapter for data changes **/
	private DataSetObserver dataObserver;
	/** View Recycling (Just Remove, but don't destroy) Queue */
	private Queue<View> recycler;

	boolean resetPending = false;
	boolean interceptTouch = false;

	/**
	 * Used in conjunction with fillandlayout after computing position's x offset based on
	 * average width
	 * 
	 * @see #scrollToPosition(int)
	 * */
	private int pendingPosition = -1;
	/** Selected Position **/
	private int selectedPosition = -1;

	private boolean initialized = false;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		recycler = new LinkedList<View>();
		gestureListener = new ItemGestureListener(this);
		reset();
		dataObserver = new ListDataObserver(this);
	}

	/**
	 * Averages every position measured so far, not only visible ones. Widths 100, 200 and 300 give
	 * 200. A change marks maxScroll for recomputation.
	 */
	private void updateItemWidth(int width, int position) {
		if (itemWidths.get(position, -1) != width) {
			itemWidths.put(position, width);
			float avg = 0f;
			for (int c = 0; c < itemWidths.size(); c++) {
				avg += itemWidths.get(itemWidths.keyAt(c));
			}
			averageItemWidth = avg / itemWidths.size();
			dirtyWidth = true;
		}

	}

	/**
	 * Helper function to add a view(probably from cache?) as child to this Group and measure it.
	 * @param child a view to add to this group
	 * @param viewPos where to add the child
	 */
	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}

		// addViewInLayout with true does not request another layout, which matters because this
		// runs inside onLayout.
		addViewInLayout(child, viewPos, params, true);
		measureChild(child, params);
	}

	/**
	 * Measures the child views to the size given by the layout raram
	 * @param child    to measure
	 */
	private void measureChild(View child, LayoutParams layoutParams) {
		// Negative sizes are MATCH_PARENT or WRAP_CONTENT. Height is capped at this view's height,
		// and width is left unspecified so the child takes its natural width.
		int h = layoutParams.height;
		int w = layoutParams.width;

		int h_spec;
		if (h < 0) {
			h_spec = MeasureSpec.makeMeasureSpec(getHeight(),
					MeasureSpec.AT_MOST);
		} else {
			h_spec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		}

		int w_spec;
		if (w < 0) {
			w_spec = MeasureSpec.makeMeasureSpec(getWidth(),
					MeasureSpec.UNSPECIFIED);
		} else {
			w_spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		}

		child.measure(w_spec, h_spec);
	}

	private synchronized void reset() {
		firstPosition = -1;
		lastPosition = 0;
		removedWidth = 0;
		currentScrollX = lastScrollX = 0;
		maxScroll = Integer.MAX_VALUE;

		if (!isInEditMode()) {
			scroller = new Scroller(getContext());
			gestureDetector = new GestureDetector(getContext(), gestureListener);
			gestureDetector.setIsLongpressEnabled(false);
		}
		interceptTouch = false;
		averageItemWidth = 0;
		dirtyWidth = true;
		itemWidths = new SparseIntArray();
		if (!initialized) {
			initialized = true;
			awakenScrollBars();
		}

	}

	final synchronized void resetAndLayout() {
		reset();
		removeAllViewsInLayout();
		requestLayout();

		// Runs with itemWidths empty, so maxScroll becomes 0 and the first fill after a reset
		// starts at scroll 0.
		updateMaxScroll();

	}

	final synchronized void fillAndLayout() {
		if (adapter != null) {

			// Calculate currentScrollX
			if (scroller.computeScrollOffset()) {
				currentScrollX = scroller.getCurrX();
			}

			// Check if we have reached the end of the list
			if (currentScrollX <= 0) {
				currentScrollX = 0;
				scroller.forceFinished(true);
			}

			// Both ends clamp the position and stop any fling.
			if (currentScrollX >= maxScroll) {
				currentScrollX = maxScroll;
				scroller.forceFinished(true);
			}

			// Positive dx means scrolling back toward the start, and every child moves by dx.
			final int dx = lastScrollX - currentScrollX;

			// remove child Views that are no longer visible
			View childView = getChildAt(0);
			// Children wholly left of the view are recycled. Their width moves into removedWidth
			// so the next child keeps its x.
			while (childView != null && childView.getRight() + dx <= 0) {
				removedWidth += childView.getMeasuredWidth();
				recycler.offer(childView);
				removeViewInLayout(childView);

				firstPosition++;
				childView = getChildAt(0);
			}

			childView = getChildAt(getChildCount() - 1);
			while (childView != null && childView.getLeft() + dx >= getWidth()) {
				recycler.offer(childView);
				removeViewInLayout(childView);
				lastPosition--;
				childView = getChildAt(getChildCount() - 1);
			}

			final int count = getChildCount();
			for (int c = 0; c < count; c++) {
				View child = getChildAt(c);
				measureChild(child, child.getLayoutParams());
			}

			// add views to right edge
			childView = getChildAt(getChildCount() - 1);
			int rightEdge = 0;
			if (childView != null) {
				rightEdge = childView.getRight();
			}

			//next position to add to the right
			while (true) {
				int nextOuterRE = rightEdge + dx;
				if (!(nextOuterRE < getWidth() && lastPosition < adapter.getCount())) {
					break;
				}
				// poll returns null on an empty queue, so the adapter creates a new view. Recycled
				// views may come from either side.
				View newView = adapter.getView(lastPosition, recycler.poll(),
						this);
				newView.setSelected(lastPosition == selectedPosition);
				addAndMeasureChild(newView, -1);
				rightEdge = rightEdge + newView.getMeasuredWidth();

				updateItemWidth(newView.getMeasuredWidth(), lastPosition);

				lastPosition++;
			}

			// add impendent left child views as they are visible
			childView = getChildAt(0);
			int leftEdge = 0;
			if (childView != null) {
				leftEdge = childView.getLeft();
			}

			while (true) {
				int nextOuterLE = leftEdge + dx;
				if (!(nextOuterLE > 0 && firstPosition >= 0)) {
					break;
				}
				View newView = adapter
						.getView(firstPosition, recycler.poll(), this);
				addAndMeasureChild(newView, 0);
				newView.setSelected(firstPosition == selectedPosition);
				leftEdge = leftEdge - newView.getMeasuredWidth();// Change left
																	// edge to
																	// reflect
																	// the
																	// added
																	// view

				updateItemWidth(newView.getMeasuredWidth(), firstPosition);

				// Adding position 0 sets this to -1, which ends the loop.
				firstPosition--;
				// As we add to the left edge, then our first position may be <
				// 0, and we need an offset
				// to take into account for this insertion
				removedWidth -= newView.getMeasuredWidth();
			}

			updateMaxScroll();

			// Layout children from the accumulated left offset
			int left = 0;
			if (getChildCount() > 0) {
				// This pass's scroll delta is applied exactly once, to the first child's x.
				removedWidth += dx;
				left = removedWidth;
				final int lCount = getChildCount();
				for (int i = 0; i < lCount; i++) {
					final View currentChild = getChildAt(i);

					int currentChildLeft = left;
					// Centers vertically: a height of 200 and a child of 120 give top 40 and
					// bottom 160.
					int currentChildTop = (getMeasuredHeight() - currentChild.getMeasuredHeight()) / 2;
					int currentChildRight = left + currentChild
							.getMeasuredWidth();
					int currentChildBottom = (getMeasuredHeight() + currentChild
							.getMeasuredHeight()) / 2;
					currentChild.layout(currentChildLeft, currentChildTop,
							currentChildRight, currentChildBottom);
					left += currentChild.getMeasuredWidth();
				}
			}

			// Store this value for later translation
			lastScrollX = currentScrollX;

			// Post next layout task if scroller hasn't finished
			if (!scroller.isFinished()) {
				post(new ListLayoutTask(this));
			}
		}
		awakenScrollBars();
	}

	private void updateMaxScroll() {
		// Example: an average of 150 px over 20 items in a 1080 px view gives 3000 - 1080 = 1920.
		if (getCount() != itemWidths.size() || dirtyWidth) {
			int recalculation = (int) Math.ceil((averageItemWidth * getCount())
					- getWidth());
			if (recalculation < 0)
				recalculation = 0;
			if (recalculation != maxScroll) {
				maxScroll = recalculation;
			}
			dirtyWidth = false;
		}

	}

	/**
	 * set the current item using its position; invalid positions are ignored
	 * 
	 * @param position
	 *            int : item position in the associated adapter
	 */
	public final void scrollToPosition(int position) {
		// Out-of-range positions are ignored. The position is applied in the next onLayout.
		if (position >= 0 && position < getCount()) {
			pendingPosition = position;
			requestLayout();
		}
	}

	/**
	 * Instructs the {@link HorizontalListView} to set the {@link ListAdapter}.
	 * . If there was a previous {@link ListAdapter} it will be unregistered as a
	 * {@link DataSetObserver} from it.
	 *
	 * @param newAdapter
	 *            The {@link ListAdapter} to use to bind this
	 *            {@link HorizontalListView}
	 */
	public final void setListAdapter(ListAdapter newAdapter) {
		if (adapter != null)
			adapter.unregisterDataSetObserver(dataObserver);
		adapter = newAdapter;
		// newAdapter must not be null.
		adapter.registerDataSetObserver(dataObserver);
		resetAndLayout();
	}

	/**
	 * Logic to stop the listview when scrolling. Can be used in * {@link OnGestureListener}
	 * @return always true
	 */
	protected final boolean stopScrolling() {
		scroller.forceFinished(true);
		return true;
	}

	/**
	 * Helper method to calculate the fling to the given velocity
	 */
	protected final boolean fling(float velocityX) {
		synchronized (this) {
			// The velocity is negated, so a leftward swipe scrolls forward. The result stays
			// within 0..maxScroll.
			scroller.fling(currentScrollX, 0, (int) -velocityX, 0, 0,
					maxScroll, 0, 0);
		}

		requestLayout();
		return true;
	}

	/**
	 * Scrollbars logic
	 */
	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return lastScrollX;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Range is maxScroll plus the extent, so the thumb reaches the end at maxScroll.
		return maxScroll + getWidth();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		final int action = ev.getAction();
		// Captured before the detector runs, because its callbacks may change interceptTouch or
		// the scroller.
		final boolean finished = !interceptTouch && scroller.isFinished();

		handled = gestureDetector.onTouchEvent(ev);

		// Reset the ignore flag if scrolling has ended
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			interceptTouch = false;
		}

		// Ignore event if we have indicated we should
		// and the action is down and the list is scrolling
		if (handled || interceptTouch) {
			// Children get a CANCEL instead of the event, except a DOWN that arrives while idle.
			// That DOWN passes through so children can start a press.
			if (action != MotionEvent.ACTION_DOWN || !finished) {
				// consume the event
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(ev);
				return true;
			}
		}

		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (adapter == null) {
			return;
		}

		if (changed) {
			dirtyWidth = true;
		}

		if (resetPending) {
			// lastScrollX is kept across reset, which zeroes it, so the rebuilt list keeps its
			// scroll position.
			int tmpX = lastScrollX;
			reset();
			removeAllViewsInLayout();
			currentScrollX = tmpX;
			resetPending = false;
		} else {
			// This means we have a layout change but data is the same:
			// Layout Change Like a orientation change
			// recompute all the measurements of the cached views
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.isLayoutRequested() && child.getLayoutParams() != null) {
					measureChild(child, child.getLayoutParams());
				}
			}
		}

		fillAndLayout();

		if (pendingPosition >= 0 && getCount() > 0) {
			// Estimate: maxScroll + width is roughly the content width. With 50 items over 8000
			// px, position 10 gives 1600, minus half of 1080, plus half the average of 160, which
			// is 1140.
			currentScrollX = pendingPosition * (maxScroll + getWidth()) / getCount();
			currentScrollX -= getWidth() / 2;
			currentScrollX += averageItemWidth / 2f;
			// Let fillandlayout compute the scrollPosition
			fillAndLayout();
			pendingPosition = -1;
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// adapter must be a ListAdapter, otherwise the cast throws.
		this.setListAdapter((ListAdapter) adapter);
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i shows adapter position firstPosition + 1 + i.
			child.setSelected(firstPosition + 1 + i == selectedPosition);
		}

	}

}
