/*
 * Draws pages as scaled, faded bitmaps that move between a large center slot and a smaller side
 * slot as the user drags. onMeasure picks portrait or landscape from the aspect ratio, sizes the
 * item from fractional margins and fixes centerRect and sideRect. onDraw places each visible page
 * between those two rectangles according to its distance from scrollPosition. onScroll, fed by the
 * GestureDetector, changes scrollPosition and requests a redraw. onLayout uses the container made
 * in onMeasure, so measuring must come first.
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
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class CopyOfQueCoverFlow extends View implements
		GestureDetector.OnGestureListener {

	/**
	 * Margins as fractions of the view size, with right and bottom measured inward from the far
	 * edges: .15 plus .15 leaves 70% of the width, and .1 plus .2 leaves 70% of the height.
	 */
	protected float portraitLeft;
	protected float portraitTop;
	protected float portraitRight;
	protected float portraitBottom;

	protected float landscapeLeft;
	protected float landscapeTop;
	protected float landscapeRight;
	protected float landscapeBottom;

	protected int viewWidth;
	protected int viewHeight;

	protected int itemWidth;
	protected int itemHeight;

	protected float portraitItemScale;
	protected float portraitItemHeightScale;

	protected float landscapeItemScale;
	protected float landscapeItemHeightScale;

	protected float portraitSideScale;

	protected float landscapeSideScale;

	protected int leftCount;
	protected int rightCount;
	protected float minAlpha;

	protected RectF centerRect = new RectF();
	protected RectF sideRect = new RectF();
	protected RectF bounds = new RectF();
	protected Rect sourceRect = new Rect();

	protected int orientation;
	protected boolean dragging = false;
	protected int itemWidthSpec;
	protected int itemHeightSpec;

	protected float scrollSpeed;

	protected int startIndex = 0;
	/**
	 * Each page spans 100 units here, so 250 lies halfway between pages 2 and 3; onScroll never
	 * lets it drop below zero.
	 */
	protected float scrollPosition = 0;
	protected CopyOfViewRecycler viewProvider;
	protected FlowAdapter2 pageSource;

	protected GestureDetector gestureDetector;
	protected Scroller scroller;

	protected FrameLayout container;

	public CopyOfQueCoverFlow(Context context, AttributeSet att) {
		super(context, att);
		init();
	}

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Outside 0..range it extrapolates linearly; interpolate(50, 100, 255, 102) gives 153 * 50 /
	 * 100 + 102 = 178.5.
	 */
	private static float interpolate(float distance, float range,
			float farScale, float nearScale) {
		// returns farScale at distance 0 and nearScale at distance == range
		return (farScale - nearScale) * (range - distance) / range + nearScale;
	}

	private void init() {
		portraitLeft = .15f;
		portraitTop = .1f;
		portraitRight = .15f;
		portraitBottom = .20f;

		landscapeLeft = .15f;
		landscapeTop = .05f;
		landscapeRight = .1f;
		landscapeBottom = .05f;

		portraitItemScale = 1f;
		portraitItemHeightScale = .75f;

		landscapeItemScale = .6f;
		landscapeItemHeightScale = .6f;

		portraitSideScale = .6f;

		landscapeSideScale = .6f;

		minAlpha = .4f;
		scrollSpeed = .5f;
		gestureDetector = new GestureDetector(getContext(), this);
		scroller = new Scroller(getContext());
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture at ACTION_DOWN; with false, onTouchEvent would return
		// false, later move events would not arrive and onScroll would never run.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i("QueCover", "onDraw");

		
		if (viewProvider != null) {
			
			
			Paint pix = new Paint();
			// Splits the scroll into whole pages and a fraction: scrollPosition 260 gives p 2.6,
			// bottom 2 and top .6, so i is 3, the page nearest the center.
			float p = scrollPosition / 100f;
			double bottom = Math.floor(p);
			double top = p - bottom;
			int i = (int) (bottom + (top > .5 ? 1 : 0));
			int c = (int) Math.floor(p) + (top <= .5 ? 1 : 0);
			float off = (pageSource.getItemId() - 1) * 100f;
			RectF r = new RectF();
			// Highest page to draw, capped at the last adapter index; counting down means page i
			// is drawn last and covers the others.
			c = Math.min(i + (top > .5 ? rightCount : leftCount),
					pageSource.getCount() - 1);
			while (c >= i) {
				View page = viewProvider.obtainView(startIndex, c);
				// Alpha falls from 255 at distance 0 toward minAlpha * 255 at distance off; with a
				// positive off, a negative distance extrapolates above 255, and alpha then fades
				// from 255 to 0 as top goes from 0 to .5 instead.
				int alpha = Math.round(interpolate(c * 100f - scrollPosition,
						off, 255f, minAlpha * 255f));
				if (alpha > 0xff)
					alpha = Math.round(interpolate((float) top, .5f, 255, 0));

				pix.setAlpha(alpha);

				float scaleY = interpolate(c * 100f - scrollPosition, off, 1f,
						orientation == Orientation.PORTRAIT ? portraitSideScale
								: landscapeSideScale);
				float y = interpolate(c * 100f - scrollPosition, off,
						centerRect.left, sideRect.left);
				float x = interpolate(c * 100f - scrollPosition, off,
						centerRect.top, sideRect.top);

				// Scaling all four coordinates also scales the rectangle's origin, but offsetTo
				// then moves it to (y, x), so only the width and height keep the scale.
				r.set(centerRect);
				r.left *= scaleY;
				r.top *= scaleY;
				r.right *= scaleY;
				r.bottom *= scaleY;
				r.offsetTo(y, x);

				// Rebuild the cache when there is none or its bitmap was recycled, since a
				// recycled bitmap cannot be drawn.
				if (page.getDrawingCache() == null
						|| page.getDrawingCache().isRecycled()) {
					page.buildDrawingCache();
				}

				Bitmap bitmap = page.getDrawingCache();
				sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

				canvas.drawBitmap(bitmap, sourceRect, r, pix);

				c--;
			}

			pix = new Paint();
			pix.setStyle(Paint.Style.STROKE);
			pix.setStrokeWidth(3.0f);
			pix.setColor(Color.GREEN);
			canvas.drawRect(bounds, pix);
			pix.setStrokeWidth(2f);
			pix.setColor(Color.BLUE);
			canvas.drawRect(sideRect, pix);
			pix.setColor(Color.RED);
			canvas.drawRect(centerRect, pix);
		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.i("QueCover", "onLayout");
		super.onLayout(changed, left, top, right, bottom);
		int l = (viewWidth - itemWidth) / 2;
		int t = (viewHeight - itemHeight) / 2;
		container.layout(l, t, l + itemWidth, t + itemHeight);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.i("QueCover", "onMeasure: width: " + getMeasuredWidth()
				+ " height: " + getMeasuredHeight());

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		if (viewWidth > viewHeight) {
			orientation = Orientation.LANDSCAPE;
		} else {
			orientation = Orientation.PORTRAIT;
		}

		container = new FrameLayout(getContext());

		switch (orientation) {
		case Orientation.PORTRAIT:
			// For a 400 x 800 view: bounds span 60..340 by 80..640, the item is 280 x 420 and the
			// side item 168 x 252.
			bounds.left = viewWidth * portraitLeft;
			bounds.right = viewWidth * (1f - portraitRight);

			bounds.top = (float) viewHeight * portraitTop;
			bounds.bottom = (float) viewHeight * (1f - portraitBottom);

			itemWidth = Math.round(bounds.width() * portraitItemScale);
			itemHeight = Math.round(bounds.height() * portraitItemHeightScale);
			centerRect.set(0, 0, itemWidth, itemHeight);
			sideRect.set(0, 0, itemWidth, itemHeight);

			sideRect.left *= portraitSideScale;
			sideRect.top *= portraitSideScale;
			sideRect.right *= portraitSideScale;
			sideRect.bottom *= portraitSideScale;

			// center item: centered horizontally at the bottom edge,
			// side items: centered horizontally at the top edge
			centerRect.offsetTo(bounds.left
					+ (bounds.width() - centerRect.width()) / 2f, bounds.bottom
					- centerRect.height());
			// With those numbers centerRect lands at (60, 220) and sideRect at (116, 80).
			sideRect.offsetTo(bounds.left
					+ (bounds.width() - sideRect.width()) / 2f, bounds.top);

			break;

		case Orientation.LANDSCAPE:
			// For an 800 x 400 view: bounds span 120..720 by 20..380, the item is 360 x 216 at
			// (120, 164), and the side item is 216 x 129.6 at (504, 20).
			bounds.left = viewWidth * landscapeLeft;
			bounds.right = viewWidth * (1f - landscapeRight);
			bounds.top = (float) viewHeight * landscapeTop;
			bounds.bottom = (float) viewHeight * (1f - landscapeBottom);

			itemWidth = Math.round(bounds.width() * landscapeItemScale);
			itemHeight = Math.round(bounds.height() * landscapeItemHeightScale);
			centerRect.set(0, 0, itemWidth, itemHeight);
			sideRect.set(0, 0, itemWidth, itemHeight);

			sideRect.left *= landscapeSideScale;
			sideRect.top *= landscapeSideScale;
			sideRect.right *= landscapeSideScale;
			sideRect.bottom *= landscapeSideScale;

			// center item: bottom left corner, side items: top right corner
			centerRect.offsetTo(bounds.left, bounds.bottom - centerRect.height());
			sideRect.offsetTo(bounds.right - sideRect.width(), bounds.top);

			break;
		default:
			throw new IllegalStateException();
		}

		itemWidthSpec = MeasureSpec.makeMeasureSpec(itemWidth,
				MeasureSpec.EXACTLY);
		itemHeightSpec = MeasureSpec.makeMeasureSpec(itemHeight,
				MeasureSpec.EXACTLY);

		container.measure(itemWidthSpec, itemHeightSpec);
		Log.i("QueCover", "onMeasureEnd: itemWidth: " + itemWidth
				+ " itemHeight: " + itemHeight);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// distanceY is the finger's upward travel since the last event, so a downward drag raises
		// scrollPosition: at speed .5, a 20 px drag down adds 10.
		if (orientation == Orientation.PORTRAIT) {

			float oldPos = scrollPosition;
			scrollPosition = scrollPosition - (scrollSpeed * distanceY);
			if (scrollPosition < 0)
				scrollPosition = 0;

			if (oldPos != scrollPosition)
				postInvalidate();
		} else {

			float oldPos = scrollPosition;
			// Averages horizontal travel with inverted vertical travel: distanceX 10 and distanceY
			// -10 average to 10, and speed .5 adds 5.
			scrollPosition = scrollPosition + (scrollSpeed * (distanceX - distanceY) / 2f);
			if (scrollPosition < 0)
				scrollPosition = 0;
			if (oldPos != scrollPosition)
				postInvalidate();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

}
