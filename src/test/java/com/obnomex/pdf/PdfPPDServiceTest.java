/*
 * Downloads a page-by-page issue from the stub server while the reader has it open. The test
 * unpacks the issue zip, which holds only the page map, and opens PdfReaderActivity on the folder
 * with a URL template for the per-page zips. It then runs the PdfPPDService that the reader
 * started and waits until the progress label reads 4/4.
 */
package com.obnomex.pdf;

import static com.obnomex.pdf.ReaderTestSupport.close;
import static com.obnomex.pdf.ReaderTestSupport.openReader;
import static com.obnomex.pdf.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.pdf.engine.SplitPdfCore;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.stubserver.PublisherServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Page-by-page download (PdfPPDService) of issue 2002 from the server in stubs/, read while it arrives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfPPDServiceTest {
	/**
	 * Base URL of issue 2002's files; the template 2002.%d.zip is expected to yield the files
	 * 2002.1.pdf to 2002.4.pdf.
	 */
	static final String FILES = "http://127.0.0.1:18089/pdf/published/company/7/pdfplace/20/files/2002/";
	PdfReaderActivity reader;

	/**
	 * Closes the reader's document even when the test fails, so the next test opens its own.
	 */
	@After
	public void tearDown() {
		close(reader);
	}

	@Test
	public void downloadsThePagesOneByOneWhileTheIssueIsOpen() throws Exception {
		PublisherServer.start(18089);
		Context ctx = RuntimeEnvironment.getApplication();
		final File dir = new File(ctx.getFilesDir(), "2002");
		dir.mkdirs();
		// the issue zip of a page-by-page issue holds only the page map
		ZipInputStream zip = new ZipInputStream(new URL(FILES + "2002.zip").openStream());
		// Each entry is copied under its own name into the issue folder; transferTo stops at the
		// end of the current entry.
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			FileOutputStream out = new FileOutputStream(new File(dir, e.getName()));
			zip.transferTo(out);
			out.close();
		}
		zip.close();

		// The reader opens the folder, not a PDF file, and knows the page count of 4 before any
		// page PDF exists.
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, dir).getIntent().putExtra("ppdUrlTemplate", FILES + "2002.%d.zip"));
		assertTrue(PdfReaderActivity.getDocument() instanceof SplitPdfCore);
		assertEquals(4, reader.getPageCount());
		assertFalse(new File(dir, "2002.1.pdf").exists());

		// Robolectric only records started services, so the test takes the intent from the shadow
		// and creates and starts the service by hand.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PdfPPDService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(PdfPPDService.class, start).create().startCommand(0, 1);
		final TextView progress = (TextView) reader.findViewById(R.id.page_progress_indicator_title);
		waitFor(() -> "4/4".equals(progress.getText().toString()));
		for (int i = 1; i <= 4; i++)
			assertTrue(new File(dir, "2002." + i + ".pdf").exists());
		// Each downloaded part opens as a one-page document.
		assertEquals(1, ((SplitPdfCore) PdfReaderActivity.getDocument()).openCore(3).getPageCount());
	}
}
