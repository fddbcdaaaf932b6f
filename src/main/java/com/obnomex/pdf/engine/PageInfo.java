/*
 * Describes one page of a split document, parsed from its JSON entry: its page number, one or two
 * real page numbers, its page box, and the paths of its PDF and thumbnail files. prepareThumbnail
 * records its result in the owning index's shared ready flags.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageInfo {
	final PageIndex owner;

	protected int index, pageNumber;
	protected String docName;

	protected int[] realPages;
	protected File thumbFile, pdfFile;
	protected Rect box;
	protected boolean doublePage, ready;


	public PageInfo(PageIndex owner, int index, String docName, JSONObject jsonObject) throws JSONException {
		super();

		this.owner = owner;
		this.ready = false;
		this.docName = docName;
		this.index = index;
		this.pageNumber = jsonObject.getInt("PageNumber");
		// Page 7 of document "abc" maps to "abc.7.pdf" and "Page_7.png" in the owner's directory.
		this.pdfFile = new File(owner.directory, String.format("%1$s.%2$s.pdf", this.docName, this.pageNumber));
		this.thumbFile = new File(owner.directory, String.format("Page_%1$s.png", this.pageNumber));

		int realPage = jsonObject.getInt("RealPageNumber");
		doublePage = jsonObject.getBoolean("DoublePage");

		// A double page covers two consecutive real pages; RealPageNumber 4 yields 4 and 5.
		if (doublePage) {
			realPages = new int[2];
			realPages[0] = realPage;
			realPages[1] = ++realPage;
		} else {
			realPages = new int[1];
			realPages[0] = realPage;
		}

		// Expects four comma-separated integers, optionally in braces and with spaces; "{0, 0,
		// 612, 792}" becomes left 0, top 0, right 612, bottom 792.
		String boxString = jsonObject.getString("Box");
		boxString = boxString.replace(" ", "");
		boxString = boxString.replace("{", "");
		boxString = boxString.replace("}", "");
		String[] boxParts = boxString.split(",");

		int left = Integer.parseInt(boxParts[0]);
		int top = Integer.parseInt(boxParts[1]);
		int right = Integer.parseInt(boxParts[2]);
		int bottom = Integer.parseInt(boxParts[3]);

		box = new Rect(left, top, right, bottom);
	}

	public final Rect getBox() {
		return box;
	}

	public final int getPageNumber() {
		return pageNumber;
	}

	public final boolean prepareThumbnail() {

		// A page is ready only if its PDF file exists, and a thumbnail, if present, must also be
		// moved into the cache as "<pageNumber-1>.thumb". Without the PDF, ready keeps its earlier
		// value.
		if (pdfFile.exists()) {
			if (thumbFile.exists()) {
				ready = thumbFile.renameTo(new File(owner.cacheDir, String.format("%1$s.thumb", (pageNumber - 1))));
			} else {
				ready = true;
			}
		}

		owner.readyFlags[index] = ready;

		if (ready) {
			owner.lastReadyPage = index;
		}

		return ready;
	}
}
