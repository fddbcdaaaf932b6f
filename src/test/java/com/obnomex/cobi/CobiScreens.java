package com.obnomex.cobi;

import static com.obnomex.pdf.ReaderTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.paylib.AccountListener;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.paylib.Product;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ReaderTestSupport;
import com.obnomex.stubserver.PublisherServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: starts the publisher's server and the cobi app's first screen, and waits for the app. */
final class CobiScreens {

	/**
	 * BuyActivityTest writes this port out in its data-policy address, so a change here must be
	 * made there too.
	 */
	static final int PORT = 18089;

	/** The app's background work (init, downloads) can queue behind what an earlier test left running. */
	static final long WAIT_MS = 90000;

	private CobiScreens() {
	}

	/**
	 * Starts a fresh server from stubs/ (no purchases or messages left from an earlier test), then MainActivity
	 * (CBApplication comes from the manifest) and waits for the catalog.
	 */
	static MainActivity startMain() throws Exception {
		// The first start and stop clear whatever an earlier test left on the port. The second
		// start is the server the app talks to.
		PublisherServer.start(PORT).stop();
		PublisherServer.start(PORT);
		// each test starts the app as a fresh process: no session left from an earlier test
		ReflectionHelpers.setStaticField(Session.class, "instance", null);
		// the device's storage is there, as on a phone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() runs create, start and resume, but the catalog loads in the background, hence
		// the wait below.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// coverAdapter stays null until the catalog arrives, so it is checked before its
				// count.
				return main.coverAdapter != null && main.coverAdapter.getCount() > 0;
			}
		}, WAIT_MS);
		return main;
	}

	static void idle() {
		// Runs the main looper's queued work, such as posted clicks and dialogs, so asserts see
		// its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Brings the cover at position to the centre, as the flow does when it stops there. */
	static Issue centre(MainActivity main, int position) {
		main.coverAdapter.scrollTo(position);
		final View flow = main.coverFlow;
		// The bitmap takes the flow's laid-out size, so the activity must already be set up with a
		// non-zero width and height.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(flow.getWidth(), flow.getHeight(), Bitmap.Config.ARGB_8888));
		// The flow settles through its draw calls: 25 frames, each 100 ms of looper time apart,
		// give it 2.5 s to stop before the current item is read.
		for (int frame = 0; frame < 25; frame++) {
			flow.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return main.coverAdapter.getCurrentItem();
	}

	/** A tap on the centre cover of the flow. */
	static void tapCentre(MainActivity main) {
		final View flow = main.coverFlow;
		final long t = SystemClock.uptimeMillis();
		// Down and up at the same centre point, 50 ms apart, make a tap rather than a drag.
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, flow.getWidth() / 2f, flow.getHeight() / 2f, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, flow.getWidth() / 2f, flow.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the issue's zip is downloaded and unpacked (state 3). */
	static void waitForDownload(final Issue issue) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.createDownloadTask(issue).getState() == 3;
			}
		}, WAIT_MS);
	}

	/** From the first screen: downloads the free special issue (1003, with media) and opens it in cobi's reader. */
	static PdfReaderActivity openSpecialIssue() throws Exception {
		final MainActivity main = startMain();
		final Issue special = centre(main, 3);
		// The first tap on a free issue starts its download. The second tap, once the download is
		// done, opens the reader.
		tapCentre(main);
		waitForDownload(special);
		tapCentre(main);
		return ReaderTestSupport.openReader(shadowOf(main).getNextStartedActivity());
	}

	/** Buys the issue at position on the first screen, with the test's billing answering paid, and waits for its download. */
	static Issue buyPaid(final MainActivity main, int position) throws Exception {
		// Replacing the static instance makes every later billing call in this test go to
		// PaidBilling.
		ReflectionHelpers.setStaticField(PaymentManager.class, "instance", new PaidBilling(main));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The click must wait until the products are loaded.
				return main.paylibProducts != null;
			}
		}, WAIT_MS);
		final Issue issue = centre(main, position);
		main.buyButton.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.createDownloadTask(issue).getState() == 3;
			}
		}, WAIT_MS);
		return issue;
	}

	/** The test's billing: its products come back, every purchase is paid. */
	static final class PaidBilling extends PaymentManager {
		PaidBilling(Context context) {
			super(context);
		}

		public void loadProducts(ProductsListener listener, List<String> skus) {
			final List<Product> products = new ArrayList<Product>();
			for (String sku : skus) {
				// Every requested sku comes back, so any product the app asks for can be bought.
				products.add(new Product(sku, ProductType.INACTIVE, false));
			}
			listener.onProductsLoaded(products);
		}

		public boolean startLogin(AccountListener listener, Object data) {
			return false;
		}

		public String startPurchase(Activity activity, PurchaseListener listener, Product product, Object data) {
			// The result is delivered before startPurchase returns, always as paid.
			listener.onPurchaseResult(product, true, data);
			return "";
		}

		public void close() {
		}
	}

	/** Waits for a dialog with the message and returns it. */
	static AlertDialog waitForMessage(final String message) throws Exception {
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
					// String.valueOf turns the CharSequence message into a String. Without it,
					// equals would compare a String with, for example, a spanned text and fail.
					return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
				}
			}, WAIT_MS);
		} catch (AssertionError e) {
			final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Replaces the timeout's bare assertion with one that names the wanted message and the
			// last one shown.
			throw new AssertionError("no message \"" + message + "\"; last: " + (d == null ? null : shadowOf(d).getMessage()));
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** What the first screen shows: the issues of the cover flow and the footer's date. */
	static String describe(MainActivity main) {
		// Formats in the default locale and time zone of the test JVM.
		final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		final StringBuilder sb = new StringBuilder("Cover flow:\n");
		for (Issue issue : main.coverAdapter.getItems()) {
			sb.append("  ").append(day.format(issue.getReleaseDate())).append("  ").append(issue.getName())
					.append(main.coverAdapter.getCurrentItem() == issue ? "  <- centre" : "").append('\n');
		}
		sb.append("Footer: ").append(main.dateText.getText()).append('\n');
		sb.append("Buy button: ").append(main.buyButton.getText());
		return sb.toString();
	}
}
