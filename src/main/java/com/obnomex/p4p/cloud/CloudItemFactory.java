/*
 * Builds CloudItems, either by parsing JSON with cb-prefixed keys or as a new cut-out from a
 * bitmap. Both paths return null on any failure instead of throwing, and attach issue info from
 * the app's PDF places only when app state exists.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

import com.obnomex.p4p.App;

import java.util.Date;

import org.json.JSONObject;

public final class CloudItemFactory {

	public CloudItemFactory() {}

	/**
	 * Text that is not valid JSON also yields null.
	 */
	public final CloudItem fromJsonString(final String json) {
		CloudItem retVal = null;
		try {
			final JSONObject o = new JSONObject(json);
			retVal = fromJson(o);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return retVal;
	}

	private static CloudItem fromJson(final JSONObject json) {
		CloudItem item = null;

		try {
			item = new CloudItem();
			// Every cb field except cbCloudKV and cbCloudFile is required; those two are optional
			// and stay null when absent or unreadable.
			item.type = json.getString("cbType");
			item.pdfId = json.getInt("cbPdfId");
			item.pdfGroupId = json.getInt("cbPdfGroupId");
			item.rawPageNo = json.getInt("cbRawPageNo");
			item.requirePdf = json.getBoolean("cbRequirePdf");
			item.timestamp = json.getLong("cbTimestamp");
			item.releaseDate = new Date(json.getLong("cbReleaseDate"));
			item.platform = json.getString("cbPlatform");
			item.keyValue = CloudKeyValue.fromJson(json.optJSONObject("cbCloudKV"));
			item.file = CloudFile.fromJson(json.optJSONObject("cbCloudFile"));
			if (App.getInstance().getState() != null) {
				item.issueInfo = App.getInstance().getState().getPdfPlaces().getDocumentById(item.pdfId);
			}
		} catch (final Throwable e) {
			e.printStackTrace();
			item = null;
		}

		return item;
	}

	public final CloudItem createCutOut(final Bitmap bitmap, final int pdfId, final int pdfGroupId, final Date releaseDate, final int rawPageNo) {
		CloudItem item = null;
		try {
			item = new CloudItem();
			item.type = "cut_out";
			item.pdfGroupId = pdfGroupId;
			item.pdfId = pdfId;
			item.releaseDate = releaseDate;
			// Pages are stored one-based, like BookmarkManager's keys: page 0 becomes 1.
			item.rawPageNo = rawPageNo + 1;

			App.getInstance().isOffline();
			App.getInstance().isKiosk();
			item.platform = "Android";
			item.timestamp = App.getInstance().currentTimeSeconds();

			final JSONObject metadata = new JSONObject();
			// Metadata values are strings; a Type of "cut_out" is what makes BookmarkManager
			// refresh once the file finishes downloading.
			metadata.put("Type", item.type);
			metadata.put("Groupid", Integer.toString(item.pdfGroupId));
			metadata.put("Issueid", Integer.toString(item.pdfId));
			metadata.put("Pageid", Integer.toString(item.rawPageNo));
			metadata.put("Platform", item.platform);
			metadata.put("Timestamp", Long.toString(item.timestamp));

			// Named by the current time in milliseconds and created unsynced, so needsSync reports
			// it as pending.
			item.file = new CloudFile(null, Long.toString(System.currentTimeMillis()), new Date(), metadata, false);

			if (App.getInstance().getState() != null) {

				item.issueInfo = App.getInstance().getState().getPdfPlaces().getDocumentById(item.pdfId);
			}

			// The bitmap is kept as the payload and is not written to the file here.
			item.setPayload(bitmap);

		} catch (Throwable e) {
			e.printStackTrace();
			item = null;
		}

		return item;
	}
}
