/*
 * Puts a 300 by 400 pixel cover flow into a Robolectric activity, gives it a three-item adapter,
 * draws it once and taps its centre. It expects a single portrait bind of position 0 at near full
 * size, current position 0, and one onChanged call after the tap.
 */
package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cover flow (BZVQueCoverFlow) draws its adapter's items, and a tap on the centre cover reaches the adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoverFlowTest {

	/**
	 * Logs each bind in bound as the position plus P or L, keeps each returned view in views for
	 * the size check, and counts onChanged calls in taps.
	 */
	static class Covers extends BaseFlowAdapter {
		final List<String> bound = new ArrayList<String>();
		final List<View> views = new ArrayList<View>();
		int taps;

		public View getView(int position, int layoutMode, View view, ViewGroup container) {
			// Position 0 bound in portrait logs 0P, so a draw that binds only the first cover
			// prints [0P].
			bound.add(position + (layoutMode == FlowOrientation.PORTRAIT ? "P" : "L"));
			View v = view != null ? view : new View(container.getContext());
			views.add(v);
			return v;
		}

		public int getCount() {
			return 3;
		}

		protected void onChanged() {
			taps++;
		}
	}

	@Test
	public void drawsCoversFromAdapterAndTapOnCentreReachesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BZVQueCoverFlow flow = new BZVQueCoverFlow(activity, null);
		activity.setContentView(flow, new ViewGroup.LayoutParams(300, 400));
		Covers covers = new Covers();
		flow.setCoverAdapter(covers);
		// Runs any work queued on the main looper, so that it is done before the adapter and width
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(covers, flow.getCoverAdapter());
		assertEquals(300, flow.getWidth());

		flow.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
		assertEquals("[0P]", covers.bound.toString());
		View cover = covers.views.get(0);
		assertTrue(cover.getWidth() > 250 && cover.getHeight() == 400);
		assertEquals(0, covers.getCurrentPosition());

		long t = SystemClock.uptimeMillis();
		// Down and up at 150, 200 (the centre of the 300 by 400 view), 50 ms apart and with no
		// movement, form a tap on the centre cover.
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 200, 0));
		assertEquals(1, covers.taps);
	}
}
