/*
 * Pushes two pages onto a navigation container, then pops one. Each step checks which view is
 * current, which view is hidden, and which container each page points to.
 */
package com.obnomex.uilib.clouddialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings pages: push shows the new page and hides the one below; pop goes back to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationViewContainerTest {

	/**
	 * Creates its TextView once and then keeps returning it, so the test can compare views by
	 * identity.
	 */
	static class Page extends NavigationPage {
		View view;

		Page(Context context) {
			super(context);
		}

		public View createView() {
			if (view == null) {
				view = new TextView(getContext());
			}
			return view;
		}
	}

	@Test
	public void pushShowsPageAndPopReturns() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NavigationViewContainer container = new NavigationViewContainer(activity);
		activity.setContentView(container);
		Page root = new Page(activity), second = new Page(activity);
		container.push(root, false);
		container.push(second, false);
		assertSame(second.view, container.getCurrentView());
		assertSame(container, second.getContainer());
		assertEquals(View.GONE, root.view.getVisibility());

		// After the pop, the root page's view must be current and visible again, the second page's
		// view must be gone from the children, and the second page's container must be cleared.
		container.pop(true);
		assertSame(root.view, container.getCurrentView());
		assertEquals(View.VISIBLE, root.view.getVisibility());
		assertEquals(1, container.getChildCount());
		assertNull(second.getContainer());
	}
}
