package com.obnomex.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Test helper: writes small PDFs, opens the reader, waits for background work, keeps the JVM alive. */
public final class ReaderTestSupport {

	/** Writes a valid PDF with one text page per entry; true = wide (842x595), false = tall (595x842). */
	public static File writePdf(File file, boolean... wide) throws Exception {
		// Object layout: 1 catalog, 2 page tree, 3 font, then page i as object 4+2i with its
		// content as 5+2i. Two pages give 7 objects: pages 4 and 6, contents 5 and 7.
		file.getParentFile().mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder kids = new StringBuilder();
		int n = wide.length;
		// objs[k] holds object number k+1.
		String[] objs = new String[3 + 2 * n];
		objs[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objs[2] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
		for (int i = 0; i < n; i++) {
			int page = 4 + 2 * i;
			kids.append(page).append(" 0 R ");
			String text = "BT /F1 24 Tf 72 500 Td (Page " + (i + 1) + ") Tj ET";
			objs[page - 1] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (wide[i] ? "842 595" : "595 842")
					+ "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (page + 1) + " 0 R >>";
			// /Length is counted in characters. That equals the byte count because the text is
			// ASCII and written as ISO-8859-1.
			objs[page] = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
		}
		// Written after the loop, since the kid list is only complete then.
		objs[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>";
		out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			// Byte position of each "N 0 obj" line, as the xref table needs.
			offsets[i] = out.size();
			out.write(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes("ISO-8859-1"));
		}
		int xref = out.size();
		// The table starts with the free entry for object 0, so it has one row more than there are
		// objects.
		StringBuilder tail = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		for (int o : offsets)
			tail.append(String.format("%010d 00000 n \n", o));
		// startxref gives the byte position of the "xref" keyword.
		tail.append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		out.write(tail.toString().getBytes("ISO-8859-1"));
		FileOutputStream f = new FileOutputStream(file);
		f.write(out.toByteArray());
		f.close();
		return file;
	}

	/** Runs the main looper and waits (up to 10 s) until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10000);
	}

	/** Runs the main looper (and so the results of the app's background tasks) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		final long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before each round. A condition that holds at once costs only
		// the final idle.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time between two runs of the looper.
			Thread.sleep(20);
		}
		// Runs work posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view under root that shows the text (a button without an id). */
	public static void clickText(View root, String text) {
		final ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// The first matching view is clicked. If nothing shows the text, get(0) throws.
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the reader the intent names and waits until its document is open. */
	public static PdfReaderActivity openReader(Intent intent) throws Exception {
		keepJvm();
		final PdfReaderActivity reader = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(PdfReaderActivity.class), intent).setup().get();
		waitFor(() -> reader.openTask == null && reader.pages != null);
		return reader;
	}

	/**
	 * Closes the reader's document, so the next test opens its own. The reader's process would end
	 * next (System.exit), dropping its tile cache too.
	 */
	public static void close(PdfReaderActivity reader) {
		if (reader != null)
			reader.closeReader();
		// The cache is static. Clearing it keeps tiles of this document from showing in the next
		// test.
		PdfReaderActivity.bitmapCache = null;
	}

	/** The reader ends its process on destroy (System.exit): the app's exits are kept from ending the test JVM. */
	@SuppressWarnings("removal")
	public static synchronized void keepJvm() {
		// Installed once. The lock and the null check keep a second call from replacing the
		// manager.
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new SecurityManager() {
				// Every other permission is granted, so only exits are affected.
				@Override public void checkPermission(Permission perm) {}
				@Override public void checkPermission(Permission perm, Object context) {}
				@Override public void checkExit(int status) {
					// An exit is refused only when an app frame other than this manager is on the
					// stack. Exits from the test runner pass.
					for (StackTraceElement e : new Throwable().getStackTrace())
						if (e.getClassName().startsWith("com.obnomex.") && !e.getClassName().startsWith(getClass().getName()))
							throw new SecurityException("System.exit(" + status + ") kept from ending the tests");
				}
			});
	}
}
