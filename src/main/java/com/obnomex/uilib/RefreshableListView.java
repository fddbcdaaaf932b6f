/*
 * ListView with a pull-to-refresh header inflated into its first slot. A downward drag at the top
 * of the list grows the header at half the finger distance. Passing refreshThreshold arms a
 * refresh, and releasing while armed enters the refreshing state. RefreshHandler then eases the
 * header to refreshThreshold or back to 0. setHeaderHeight is the single place that sizes the
 * header and switches the arrow and label between pull and armed.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.R;

public class RefreshableListView extends ListView {
	private static final String TAG = RefreshableListView.class.getSimpleName();
	private View headerView = null;
	private View headerContent = null;
	private ImageView arrowImage = null;
	private ProgressBar progressBar = null;
	private TextView statusText = null;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader();
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader();
	}

	private void initHeader() {
		// Inflate header
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; setHeaderHeight creates AbsListView layout params if the
		// header has none.
		headerView = inflater.inflate(R.layout.refreshable_list_header, null);

		// Get controls from header
		headerContent = headerView.findViewById(R.id.refresh_header_content);
		arrowImage = (ImageView) headerView.findViewById(R.id.refresh_header_arrow);
		progressBar = (ProgressBar) headerView.findViewById(R.id.refresh_header_progress);
		statusText = (TextView) headerView.findViewById(R.id.refresh_header_text);

		// Add header view to list
		this.addHeaderView(headerView);

		// 62 dp in pixels; at a density of 2.0 this is 124 px.
		refreshThreshold = (int) (62f * getContext().getResources().getDisplayMetrics().density);
		// Starts collapsed and sets the header's layout params, which onInterceptTouchEvent later
		// reads for startHeaderHeight.
		setHeaderHeight(0);
	}

	// Animated or statically set header height
	final Handler handler = new RefreshHandler(this);

	// Set header height
	final void setHeaderHeight(int h) {
		// Heights of 0 or 1 hide the content entirely.
		if (h <= 1) {
			headerContent.setVisibility(View.GONE);
		} else {
			headerContent.setVisibility(View.VISIBLE);
		}
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerView.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		params.height = h;
		headerView.setLayoutParams(params);

		LinearLayout.LayoutParams content = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		if (content == null) {
			content = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		// Shifts the content up by the part of refreshThreshold not yet revealed. With a threshold
		// of 124 and h of 60 the margin is -64; at h of 124 it is 0.
		content.topMargin = -refreshThreshold + h;
		headerContent.setLayoutParams(content);

		// While refreshing, the arrow and label are left alone. A height exactly equal to
		// refreshThreshold neither arms nor disarms.
		if (!refreshing) {
			if (h > refreshThreshold && !armed) {
				// Arm refresher
				arrowImage.startAnimation(AnimationUtils.loadAnimation(getContext(),
						R.anim.refresh_arrow_flip));
				statusText.setText(statusText.getResources().getString(R.string.refresh_armed));
				// Each arm or disarm flips the arrow once, so the two alternate its direction.
				rotateArrow();
				armed = true;
			} else if (h < refreshThreshold && armed) {
				// Disarm refresher
				arrowImage.startAnimation(AnimationUtils.loadAnimation(getContext(),
						R.anim.refresh_arrow_flip));
				statusText.setText(statusText.getResources().getString(R.string.refresh_pull));
				rotateArrow();
				armed = false;
			}
		}
	}

	// Rotate arrow img
	private void rotateArrow() {
		// Redraws the current drawable into a new bitmap turned 180 degrees about its center.
		// createBitmap needs a positive intrinsic width and height. After the first call the image
		// is that bitmap, so each call reverses the previous one.
		Drawable drawable = arrowImage.getDrawable();

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();

		canvas.rotate(180f, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		canvas.restore();
		arrowImage.setImageBitmap(bitmap);
	}

	// Translate position to item
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Position 0 is the header, so its clicks are consumed here. Other positions shift down by
		// one, so the first data row reports 0.
		if (position == 0) {
			return true;
		}
		return super.performItemClick(view, position - 1, id);
	}

	// Internal states for refreshing state and list interaction
	private boolean downSent = false;
	/**
	 * True while the header height is past refreshThreshold.
	 */
	private boolean armed = false;
	/**
	 * Set on release while armed. It also makes every later release ease the header back to
	 * refreshThreshold.
	 */
	private boolean refreshing = false;

	// Pulling information
	private float startY = 0;
	private float lastY = 0;
	private int lastHeaderTop = 0;
	/**
	 * Header height when the gesture began, captured on ACTION_DOWN in onInterceptTouchEvent.
	 */
	private int startHeaderHeight = 0;
	/**
	 * Package-visible because RefreshHandler reads it as the target for message 0.
	 */
	int refreshThreshold = 0;

	// Callback functions
	private RefreshCallback listener = null;

	// Debug logging stuff
	private static final String LOG_TAG = RefreshableListView.class.getSimpleName();

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			try {
				// Resize the header while the list is pulled at its top
				if (event.getAction() == MotionEvent.ACTION_MOVE && getFirstVisiblePosition() == 0) {
					// The movement since the previous event decides direction. newHeight uses the
					// whole drag since ACTION_DOWN at half rate, so starting from 0, a 100 px drag
					// gives 50.
					final float deltaY = event.getY() - lastY;

					final int newHeight = (int) (event.getY() - startY) / 2 + startHeaderHeight;
					final int maxHeight = 0;

					// Nothing changes until the finger has moved past the touch slop from startY,
					// so taps and small jitter reach the list unchanged.
					if (Math.abs(startY - event.getY()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
						if (deltaY > 0) {
							if (getChildAt(0).getTop() == 0) {
								// maxHeight acts as a floor here: the header height never goes
								// below 0.
								setHeaderHeight(newHeight > maxHeight ? newHeight : maxHeight);
								// Turning the move into a cancel stops the list from scrolling
								// while the header is stretched.
								event.setAction(MotionEvent.ACTION_CANCEL);

								downSent = false; // If down was sent, restart it
							}
						} else if (deltaY < 0) {
							if (getChildAt(0).getTop() == 0) {
								setHeaderHeight(newHeight > maxHeight ? newHeight : maxHeight);
								// Once the header has collapsed and the first data row is at the
								// top, a single synthetic DOWN restarts the gesture inside the
								// list so it scrolls normally. downSent limits this to one per
								// gesture.
								if (getChildAt(1) != null && getChildAt(1).getTop() <= 1) {
									// Send a single down so the list takes over the scrolling again
									if (!downSent) {
										event.setAction(MotionEvent.ACTION_DOWN);
										downSent = true;
									}
								}
							}
						}
					}
					lastY = event.getY();
				}
				try {
					// The possibly rewritten event goes to the list. Any Throwable thrown while
					// resizing or dispatching makes this return false.
					return super.dispatchTouchEvent(event);
				} catch (Exception e) {
					return false;
				}
			} catch (Throwable e) {
			}
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stop any running header animation
			this.handler.removeMessages(0);
			this.handler.removeMessages(1);

			startY = ev.getY();
			lastY = startY;
			if (headerView.getLayoutParams() != null) {
				// The params exist because setHeaderHeight(0) ran during construction.
				startHeaderHeight = headerView.getLayoutParams().height;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			this.lastHeaderTop = getChildAt(0).getTop();
			break;
		case MotionEvent.ACTION_UP:
			if (!refreshing) {
				if (armed) {
					// Begin refresh
					arrowImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					statusText.setText(statusText.getResources().getString(R.string.refresh_loading));
					refreshing = true;

					// Animate the header down to the refresh height
					final int h = (int) (ev.getY() - startY) / 2 + startHeaderHeight;
					// The release height uses the same half-rate formula. Example: starting from
					// 0, a 300 px drag gives h of 150, and with a threshold of 124, message 0
					// eases it down to 124.
					this.handler.sendMessage(this.handler.obtainMessage(0, h, 0));
				} else {
					// The header is eased closed only while it sits at the top of the list;
					// otherwise its height is left as is.
					if (getChildAt(0).getTop() == 0) {
						// Animate back to 0
						final int h = (int) (ev.getY() - startY) / 2 + startHeaderHeight;
						this.handler.sendMessage(this.handler.obtainMessage(1, h, 0));
					}
				}
			} else {
				// If refreshing... Go down till it shows min height
				final int h = (int) (ev.getY() - startY) / 2 + startHeaderHeight;
				// While refreshing, a release eases the header back to refreshThreshold. If h is
				// already below it, RefreshHandler leaves the height unchanged.
				this.handler.sendMessage(this.handler.obtainMessage(0, h, 0));
			}

			// Clears the synthetic-DOWN guard for the next gesture.
			this.downSent = false;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
