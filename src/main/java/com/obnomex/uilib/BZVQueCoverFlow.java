/*
 * Draws adapter items as scaled, faded bitmaps that the user drags or flings along one axis,
 * snapping to whole items. The position lives in scrollPosition, at 100 units per item, clamped to
 * minScroll and maxScroll. Gestures move it directly or start the Scroller. onDraw advances the
 * Scroller, derives the current index, posts a NotifyRunnable when that index changes, and paints
 * the covers. onMeasure picks the orientation from the view size, and onLayout then computes the
 * center and side rectangles that every cover is interpolated between. Drawing therefore needs a
 * layout pass with an adapter set first.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class BZVQueCoverFlow extends View implements
		GestureDetector.OnGestureListener {

	protected BaseFlowAdapter adapter;
	protected FrameLayout container;
	protected int itemWidth;
	protected int itemHeight;
	/**
	 * Index of the cover nearest the center, recomputed from scrollPosition on each draw; settle
	 * and scrollToPosition aim at it.
	 */
	protected int currentIndex = 0;

    protected int widthSpec;
    protected int heightSpec;

	protected int viewWidth, viewHeight;
	/**
	 * Null until a layout pass runs with an adapter; onDraw treats null as nothing to draw.
	 */
	protected CachedViewPool viewPool;
	/**
	 * maxOffset is the number of covers after the current one that onDraw paints.
	 */
	protected int maxOffset, cacheSize;
	protected RectF tempRect = new RectF();
	protected Rect srcRect = new Rect();
	protected Paint paint = new Paint();
	/**
	 * scrollPosition uses 100 units per item, so 250 lies halfway between items 2 and 3;
	 * scrollVelocity keeps the last reported drag delta, and its sign is used by postScrollOffset.
	 */
	protected float scrollPosition = 0, scrollVelocity = 0;
	/**
	 * Both rectangles are in view coordinates: centerRect is where the current cover sits, and
	 * sideRect is where a cover visibleCount items away would sit.
	 */
	protected RectF centerRect = new RectF(), sideRect = new RectF();
    protected int layoutMode;
	protected RectF bounds = new RectF();

    /**
     * Fractions of the view size cut from each side to form the bounds; the alt values apply in
     * landscape.
     */
    protected float leftInsetRatio = 0f;
    protected float topInsetRatio = 0f;
    protected float rightInsetRatio = 0.005f;
    protected float bottomInsetRatio = 0f;
    protected float altLeftRatio = leftInsetRatio;
    protected float altTopRatio = topInsetRatio;
    protected float altRightRatio = rightInsetRatio;
    protected float altBottomRatio = bottomInsetRatio;
    protected float centerScaleX = 1f;
    protected float centerScaleY = 1f;
    protected float altScaleX = centerScaleX;
    protected float altScaleY = centerScaleY;
    /**
     * Size factor a cover reaches at visibleCount items from the center; covers in between are
     * interpolated from 1.
     */
    protected float sideScale = 0.7f;
    protected float altSideScale = sideScale;
    /**
     * Alpha fraction, times 255, that a cover reaches at visibleCount items from the center.
     */
    protected float centerAlpha = 0.9f;
    /**
     * Converts gesture pixels and fling velocity into scroll units.
     */
    protected float scrollFactor = 0.5f;
    protected int visibleCount = 1;
    protected int frameDelay   = 20;

	protected GestureDetector gestureDetector = new GestureDetector(getContext(), this);
	protected Scroller scroller = new Scroller(getContext());
	/**
	 * True while the Scroller drives scrollPosition; settle does nothing while it is set.
	 */
	protected boolean animating;
	protected float minScroll, maxScroll;

	public BZVQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getCurrentPosition() {
		return currentIndex;
	}

	public boolean isSelectable(int position) {
		return adapter != null && position >= 0 && position < adapter.getCount();
	}

	public BaseFlowAdapter getCoverAdapter() {
		return adapter;
	}

	/**
	 * The pool and the item bounds are rebuilt by the next layout pass.
	 */
	public void setCoverAdapter(BaseFlowAdapter adapter) {
		// adapter must be non-null, since its flow field is pointed back at this view; clearing
		// container forces onLayout to rebuild the pool and rectangles.
		this.adapter = adapter;
		adapter.flow = this;
		viewPool = null;
		container = null;
		currentIndex = 0;
		scrollPosition = 0;
		requestLayout();
		postInvalidate();
	}

	/**
	 * Scrolls the flow so that the item at position lies in the center.
	 */
	public void scrollToPosition(int position) {
		// The running animation is stopped first, because settle does nothing while animating is
		// true.
		scroller.forceFinished(true);
		animating = false;
		currentIndex = position;
		settle();
	}

	private float clampPosition(float current) {
		float result = current;
		if (result < minScroll) {
			result = minScroll;
		} else if (result > maxScroll) {
			result = maxScroll;
		}
		return result;
	}

	/**
	 * Linear map where current 0 gives from and current full gives to; example: interpolate(100,
	 * 200, 1.0, 0.7) = 0.7 + 0.3 * 100 / 200 = 0.85.
	 */
	private static float interpolate(float current, float full, float from, float to) {
		return to + (from - to) * (full - current) / full;
	}

	private void settle() {
		if (!animating) {
			// Snaps toward currentIndex * 100. Example: index 3 from position 260 gives distance
			// 40 and 500 ms, and from 120 gives distance 180 and 1500 ms. Any negative distance
			// takes 500 ms.
			int finalPosition = (int) (currentIndex * 100), currentPosition = Math.round(scrollPosition);
			int distance = finalPosition - currentPosition;
			if (distance == 0) {
				scrollPosition = currentIndex * 100;
				animating = false;
				postInvalidate();
			} else {
				scroller.startScroll(currentPosition, 0, distance, 0, distance <= 100 ? 500 : 1500);
				animating = true;
				postInvalidate();
			}
		}
	}

	private synchronized void notifyPositionChanged(int position, boolean exact) {
		if (exact) {
			// At an exact stop, the drag direction is forgotten, so the next drag in either
			// direction is reported again.
			scrollVelocity = 0;
		}
		post(new NotifyRunnable(
				this,
				position, exact));
	}

	private synchronized void postScrollOffset(float delta) {
		// Posts a refresh only when the drag changes direction or starts from rest; further moves
		// in the same direction post nothing.
		if (!((scrollVelocity < 0 && delta < 0) || (scrollVelocity > 0 && delta > 0))) {
			scrollVelocity = delta;
			post(new RefreshRunnable(
					this, delta
				));
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(viewPool == null) {
			if(isInEditMode()) {
				Paint p = new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3);
				p.setColor(Color.GREEN);
				canvas.drawRect(bounds, p);
				p.setStrokeWidth(2);
				p.setColor(Color.BLUE);
				canvas.drawRect(sideRect, p);
				p.setColor(Color.RED);
				canvas.drawRect(centerRect, p);
			}
		} else {
			// Exact means resting on an item: 300 counts, 250 does not.
			boolean exactPosition = Math.abs(scrollPosition % 100.0f) < 0.001f;
			if(animating) {
				if(scroller.computeScrollOffset()) {
					// While the Scroller still runs, a redraw is scheduled in 20 ms, which keeps
					// the animation going frame by frame.
					postInvalidateDelayed(20);
				}
				scrollPosition = scroller.getCurrX();
				scrollPosition = clampPosition(scrollPosition);
				exactPosition = Math.abs(scrollPosition % 100.0f) < 0.001f;
				// When the animation ends, an exact stop is reported; otherwise, as after a fling,
				// settle starts a second animation to the nearest item.
				if(scroller.isFinished()) {
					animating = false;
					if(exactPosition) {
						notifyPositionChanged(currentIndex, true);
					} else {
						settle();
					}
				}
			}

			scrollPosition = clampPosition(scrollPosition);
			float offset = scrollPosition / 100.0f,
			offsetFloor = FloatMath.floor(offset),
			offsetFrac = offset - offsetFloor;
			// Rounds to the nearest item, with exactly half rounding down: 260 gives offset 2.6
			// and index 3, while 250 gives index 2.
			int currentIndex = (int) (offsetFloor + (offsetFrac > 0.5f ? 1 : 0));
			float fullAlpha = visibleCount * 100;

			if(this.currentIndex != currentIndex) {
				notifyPositionChanged(currentIndex, exactPosition);
			}
			this.currentIndex = currentIndex;
			if(this.currentIndex < 0) {
				this.currentIndex = 0;
			}

			// Covers run from the current one up to maxOffset after it, capped at the last adapter
			// item.
			int maxVisibleCover = Math.min(currentIndex + maxOffset, adapter.getCount() - 1);

			// Painting from the farthest cover back to the current one puts the center cover on
			// top.
			for(int coverIndex = maxVisibleCover; coverIndex >= currentIndex; --coverIndex) {
				View currentView = viewPool.obtainView(this.currentIndex, coverIndex);
				if(currentView != null) {
					// d = coverIndex * 100 - scrollPosition is the distance from center. With
					// visibleCount 2 and centerAlpha 0.9, a cover at d 100 gets 229.5 + 25.5 * 0.5
					// = 242.25, which rounds to 242.
					int alpha = Math.round(interpolate(
							coverIndex * 100 - scrollPosition,
							fullAlpha, 255.0f,
							centerAlpha * 255.0f));
					if (coverIndex == maxVisibleCover && (maxVisibleCover - currentIndex) >= visibleCount
							&& offsetFrac >= 0.5f) {
						alpha = Math.round(((offsetFrac - 0.5f) * (centerAlpha * 255.0f) / 0.5f));
					} else if (coverIndex == currentIndex && alpha > 255) {
						alpha = Math.round(interpolate(offsetFrac, 0.5f, 255.0f, 0.0f));
					}
					paint.setAlpha(alpha);
					// Uses the same distance as alpha, so a cover shrinks from full size at the
					// center toward the side scale.
					float sideScale = interpolate(coverIndex * 100 - scrollPosition, fullAlpha, 1.0f, layoutMode == FlowOrientation.PORTRAIT ? this.sideScale : altSideScale);
					float currentLeft = interpolate(coverIndex * 100 - scrollPosition, fullAlpha, centerRect.left, sideRect.left);
					float currentTop = interpolate(coverIndex * 100 - scrollPosition, fullAlpha, centerRect.top, sideRect.top);
					// Scaling all four coordinates scales the width and height by sideScale;
					// offsetTo then moves the scaled rectangle to the interpolated corner.
					tempRect.set(centerRect);
					tempRect.left *= sideScale;
					tempRect.top *= sideScale;
					tempRect.right *= sideScale;
					tempRect.bottom *= sideScale;
					tempRect.offsetTo(currentLeft, currentTop);
					// The cached bitmap is rebuilt when it is missing or has been recycled, so
					// drawBitmap never receives a recycled bitmap.
					if(currentView.getDrawingCache() == null
						|| currentView.getDrawingCache().isRecycled()) {
						currentView.buildDrawingCache();
					}
					Bitmap cache = currentView.getDrawingCache();
					srcRect.set(0, 0, cache.getWidth(), cache.getHeight());
					canvas.drawBitmap(currentView.getDrawingCache(), srcRect, tempRect, paint);
				}
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// Both axes feed one scroll axis: with scrollFactor 0.5, a horizontal fling of -2000 px/s
		// gives 0.5 * 2000 / 2 = 500 units per second forward.
		int velocity = Math.round(scrollFactor * (velocityY - velocityX) / 2);
		// Clamping the extreme int values yields minScroll and maxScroll as the fling limits.
		int min = Math.round(clampPosition(-0x7FFFFFFF)), max = Math.round(clampPosition(0x7FFFFFFF)), start = Math.round(scrollPosition);
		scroller.fling(start, 0, velocity, 0, min, max, 0, 0);
		animating = true;
		postInvalidate();
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// container doubles as the rebuild flag, so a new adapter or a size change recomputes
		// everything below.
		if (changed || container == null) {
			if (adapter != null) {
                // the configuration values are read, the current field values are kept
                int leftInsetValue = BZVCoverFlowConfig.leftInset;
                leftInsetRatio = leftInsetRatio;
                int topInsetValue = BZVCoverFlowConfig.topInset;
                topInsetRatio = topInsetRatio;
                int rightInsetValue = BZVCoverFlowConfig.rightInset;
                rightInsetRatio = rightInsetRatio;
                int bottomInsetValue = BZVCoverFlowConfig.bottomInset;
                bottomInsetRatio = bottomInsetRatio;
                int altLeftValue = BZVCoverFlowConfig.altLeft;
                altLeftRatio = altLeftRatio;
                int altTopValue = BZVCoverFlowConfig.altTop;
                altTopRatio = altTopRatio;
                int altRightValue = BZVCoverFlowConfig.altRight;
                altRightRatio = altRightRatio;
                int altBottomValue = BZVCoverFlowConfig.altBottom;
                altBottomRatio = altBottomRatio;

                int centerScaleXValue = BZVCoverFlowConfig.centerScaleX;
                centerScaleX = centerScaleX;
                int centerScaleYValue = BZVCoverFlowConfig.centerScaleY;
                centerScaleY = centerScaleY;

                int altScaleXValue = BZVCoverFlowConfig.altScaleX;
                altScaleX = altScaleX;
                int altScaleYValue = BZVCoverFlowConfig.altScaleY;
                altScaleY = altScaleY;

                int sideScaleValue = BZVCoverFlowConfig.sideScale;
                sideScale = sideScale;
                int altSideScaleValue = BZVCoverFlowConfig.altSideScale;
                altSideScale = altSideScale;

                int centerAlphaValue = BZVCoverFlowConfig.centerAlpha;
                centerAlpha = centerAlpha;
                int scrollFactorValue = BZVCoverFlowConfig.scrollFactor;
                scrollFactor = scrollFactor;
                int visibleCountValue = BZVCoverFlowConfig.visibleCount;
                visibleCount = visibleCount;
                int frameDelayValue = BZVCoverFlowConfig.frameDelay;
                frameDelay   = frameDelay;

				// Allows an overshoot of 0.3 item past the last cover and 0.4 before the first; 5
				// items give maxScroll 430.
				maxScroll = 100 * (adapter.getCount() + 0.3f - 1);
				minScroll = -40;

				// The pool holds up to two visible spans of views, but never more views than the
				// adapter has items.
				viewPool = new CachedViewPool(this, Math.min(visibleCount * 2, adapter.getCount()));
				cacheSize = visibleCount;
				maxOffset = cacheSize - 1;
			}
			container = new FrameLayout(getContext());
            switch (layoutMode) {
                case (FlowOrientation.PORTRAIT) : {
                    bounds.left = viewWidth * leftInsetRatio;
                    bounds.right = viewWidth * (1 - rightInsetRatio);
                    bounds.top = viewHeight * topInsetRatio;
                    bounds.bottom = viewHeight * (1 - bottomInsetRatio);
                    itemWidth = Math.round(bounds.width() * centerScaleX);
                    itemHeight = Math.round(bounds.height() * centerScaleY);
                    centerRect.set(0, 0, itemWidth, itemHeight);
                    sideRect.set(0, 0, itemWidth, itemHeight);
                    sideRect.left *= sideScale;
                    sideRect.top *= sideScale;
                    sideRect.right *= sideScale;
                    sideRect.bottom *= sideScale;
                    // Portrait example: bounds 1000 x 600 with scale 1 and sideScale 0.7 give a
                    // center cover of 1000 x 600 at the bottom left, and a side cover of 700 x 420
                    // at the right, lowered by (600 - 420) * 0.3 = 54.
                    centerRect.offsetTo(bounds.left, bounds.bottom - centerRect.height());
                    sideRect.offsetTo(bounds.right - sideRect.width(), bounds.top + (centerRect.height() - sideRect.height()) * 0.3f);
                }
                break;
                case (FlowOrientation.LANDSCAPE) : {
                    bounds.left = viewWidth * altLeftRatio;
                    bounds.right = viewWidth * (1 - altRightRatio);
                    bounds.top = viewHeight * altTopRatio;
                    bounds.bottom = viewHeight * (1 - altBottomRatio);
                    itemWidth = Math.round(bounds.width() * altScaleX);
                    itemHeight = Math.round(bounds.height() * altScaleY);
                    centerRect.set(0, 0, itemWidth, itemHeight);
                    sideRect.set(0, 0, itemWidth, itemHeight);
                    sideRect.left *= altSideScale;
                    sideRect.top *= altSideScale;
                    sideRect.right *= altSideScale;
                    sideRect.bottom *= altSideScale;
                    centerRect.offsetTo(bounds.left, bounds.bottom - centerRect.height());
                    sideRect.offsetTo(bounds.right - sideRect.width(), bounds.top + (centerRect.height() - sideRect.height()) * 0.3f);
                }
                break;
                case (FlowOrientation.CENTERED) : {
                    // Centered mode stacks both rectangles on the horizontal middle, with the side
                    // cover at the top of the bounds.
                    bounds.left = viewWidth * leftInsetRatio;
                    bounds.right = viewWidth * (1 - rightInsetRatio);
                    bounds.top = viewHeight * topInsetRatio;
                    bounds.bottom = viewHeight * (1 - bottomInsetRatio);
                    itemWidth = Math.round(bounds.width() * centerScaleX);
                    itemHeight = Math.round(bounds.height() * centerScaleY);
                    centerRect.set(0, 0, itemWidth, itemHeight);
                    sideRect.set(0, 0, itemWidth, itemHeight);
                    sideRect.left *= sideScale;
                    sideRect.top *= sideScale;
                    sideRect.right *= sideScale;
                    sideRect.bottom *= sideScale;
                    centerRect.offsetTo(bounds.left + (bounds.width() - centerRect.width()) / 2.0f, bounds.bottom - centerRect.height());
                    sideRect.offsetTo(bounds.left + (bounds.width() - sideRect.width()) / 2.0f, bounds.top);
                }
                break;
                default :
                    // onMeasure only chooses PORTRAIT or LANDSCAPE; any other layoutMode set by a
                    // subclass must be handled here or layout fails.
                    throw new IllegalStateException();
            }

            // The container is sized to at most one item and placed in the middle of the view.
            widthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
            heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST);
            container.measure(widthSpec, heightSpec);
            int containerLeft = (viewWidth - itemWidth) / 2, containerTop = (viewHeight - itemHeight) / 2;

            container.layout(containerLeft, containerTop, containerLeft + itemWidth, containerTop + itemHeight);
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
        // Equal width and height count as portrait; this mode must be set before onLayout reads
        // it.
        if(viewWidth > viewHeight) {
            layoutMode = FlowOrientation.LANDSCAPE;
        } else {
            layoutMode = FlowOrientation.PORTRAIT;
        }
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
		animating = false;
		float oldScroll = scrollPosition;
		// Dragging stops any animation; with scrollFactor 0.5, a 40 px drag to the left adds 0.5 *
		// 40 / 2 = 10 units, or 0.1 item.
		scrollPosition += scrollFactor * (distanceX - distanceY) / 2;
		scrollPosition = clampPosition(scrollPosition);
		if(oldScroll != scrollPosition) {
			postScrollOffset(scrollPosition - oldScroll);
			postInvalidate();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only a tap inside the center cover counts as handled; it reaches the adapter.
		boolean onCenter = centerRect.contains(e.getX() , e.getY());
		if (onCenter && adapter != null) {
			adapter.onChanged();
		}
		return onCenter;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (gestureDetector.onTouchEvent(event)) {
			handled = true;
		}
		// A single-finger release snaps to the nearest item; after a fling, animating is already
		// true, so settle waits until onDraw sees the Scroller finish.
		if (event.getPointerCount() == 1) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE: {
					settle();
				}
			}
		}
		return handled;
	}
}
