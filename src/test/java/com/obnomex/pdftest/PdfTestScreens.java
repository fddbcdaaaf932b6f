package com.obnomex.pdftest;

import static com.obnomex.pdf.ReaderTestSupport.waitFor;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.stubserver.PublisherServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/** Test helper: starts the publisher's server and the pdftest app's main screen, and waits for the app. */
final class PdfTestScreens {

	/**
	 * PublisherServer listens on this port; PushJobTest starts it on the same number, 18089.
	 */
	static final int PORT = 18089;

	private PdfTestScreens() {
	}

	/** Starts the server from stubs/, then PdfTestMainActivity (in PdfTestApp) and waits until the archive shows issues. */
	static PdfTestMainActivity startMain() throws Exception {
		// From here on the shadow reports external storage as mounted to any code that checks
		// Environment.getExternalStorageState.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PublisherServer.start(PORT);
		final PdfTestMainActivity main = Robolectric.buildActivity(PdfTestMainActivity.class).setup().visible().get();
		// Polls until the grid has at least one child cell; 30000 is the limit handed to waitFor.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(main).getChildCount() > 0;
			}
		}, 30000);
		return main;
	}

	static GridView grid(PdfTestMainActivity main) {
		return (GridView) main.findViewById(R.id.grid);
	}

	/** Taps the archive cell at pos (state 0 starts the download) and waits until its issue is downloaded. */
	static View download(final PdfTestMainActivity main, final int pos) throws Exception {
		// The grid position is passed as the item id as well.
		grid(main).performItemClick(grid(main).getChildAt(pos), pos, pos);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ArchivViewHolder) grid(main).getChildAt(pos).getTag()).job.getState() == 3;
			}
		}, 30000);
		return grid(main).getChildAt(pos);
	}

	/** What the archive shows: one line per grid cell (name, date / size, and the download state). */
	static String describe(PdfTestMainActivity main) {
		GridView grid = grid(main);
		StringBuilder sb = new StringBuilder("Archive (" + grid.getAdapter().getCount() + " issues):\n");
		// Lists only the cells laid out as children, while the heading counts from the adapter, so
		// it can name more issues than lines.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			ArchivViewHolder holder = (ArchivViewHolder) cell.getTag();
			// Line breaks in info_text are flattened so each cell stays on one line.
			sb.append("  ").append(((TextView) cell.findViewById(R.id.info_text)).getText().toString().replace('\n', ' '))
					.append("  [state ").append(holder.job.getState()).append("]\n");
		}
		return sb.toString();
	}
}
