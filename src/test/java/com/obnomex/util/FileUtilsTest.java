/*
 * Unzips a normal archive into a nested target folder that does not exist yet, then an archive
 * whose entry climbs out of that folder. It checks the files written and whether each zip is kept.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Unzipping downloaded packages (tutorial, templates): entries stay inside the target folder. */
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry holds "text of" plus its name, so reading a file back shows which entry landed
	 * where.
	 */
	File zip(String name, String... entries) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String e : entries) {
			out.putNextEntry(new ZipEntry(e));
			out.write(("text of " + e).getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();
		return f;
	}

	@Test
	public void unzipsIntoTheTargetAndRefusesEntriesOutsideIt() throws Exception {
		File target = new File(tmp.getRoot(), "a/tutorial");
		File good = zip("good.zip", "index.html", "img/p1.png");
		assertTrue(FileUtils.unzip(good, target, true));
		assertEquals("text of img/p1.png",
				new String(Files.readAllBytes(new File(target, "img/p1.png").toPath()), StandardCharsets.UTF_8));
		assertFalse("the zip is deleted after unzipping", good.exists());

		// With target a/tutorial, ../escaped.txt resolves to a/escaped.txt, next to the target, so
		// unzip must return false and write nothing there.
		File evil = zip("evil.zip", "../escaped.txt");
		assertFalse(FileUtils.unzip(evil, target, true));
		assertFalse(new File(tmp.getRoot(), "a/escaped.txt").exists());
		assertTrue("a failed zip is kept", evil.exists());
	}
}
