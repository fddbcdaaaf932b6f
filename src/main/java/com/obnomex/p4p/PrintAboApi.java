/*
 * Wraps the PrintAbo HTTP calls as static methods. Each builds a query URL, sends it through
 * HttpHelper and turns the reply into a Result; most replies are JSON arrays whose first object is
 * read. Several calls take the device id from Session and end the URL with buildExtraParams, which
 * adds the stored appid and p4pssoId. The app-status and payment-status calls add device details
 * from buildAppParams instead. Transport errors set Result.success to false, and so do non-OK HTTP
 * answers in every method except sendReport; refusals from the server are reported inside the data
 * object.
 */
package com.obnomex.p4p;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.p4p.appconfig.EditionDownload;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

/**
 * Static interface to the PrintAbo web services.
 */
public final class PrintAboApi
{
	/**
	 * Date format of the timestamps used by the server (yyyy-MM-dd HH:mm:ss)
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Date format of the start dates (yyyy-MM-dd)
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


	/**
	 * builds the "standard" cache/dictionary key
	 * @param appid- added before product id in key
	 * @param prodId- product id, after appid separated by .
	 * @param udid
	 * @return
	 */
	public static String buildCacheKey(String appid, String prodId, int udid) {
		// Joins the parts with dots behind the PrintAbo prefix, so ("app", "prod", 5) gives
		// "PrintAbo.app.prod.5"; parseCacheKey splits it back.
		return"PrintAbo." + appid + "." + prodId + '.' +udid + "";
	}

	/**
	 * unpacks cache key into single values
	 * @param key
	 * @return the 2 or 3 values of the key, or null
	 */
	public static String[] parseCacheKey(String key) {
		if (key == null) return null;
		if (!key.startsWith("PrintAbo."))
			return null;

		// 9 is the length of "PrintAbo.", so only the part after the prefix is split, and
		// "PrintAbo.app.prod.5" yields {"app", "prod", "5"}.
		String key2 = key.substring(9);

		String[] values = key2.split("\\.");
		// Dots inside appid or prodId add parts, so such keys can exceed three parts and come back
		// as null; split also drops trailing empty parts.
		if (values.length < 2 || values.length > 3)
			return null;
		return values;
	}

	public static DeviceInfo createDeviceInfo () {
		return new DeviceInfo();
	}

	/**
	 * Get the payment list for the current device from remote.
	 * @param url URL.
	 * @return Result containing a {@link java.util.Vector} of {@link BookInfo} as content.
	 */
	public static Result<Vector<BookInfo>> fetchPaymentsList(String url)
	{
		return fetchPaymentsFromUrl(url, true);
	}


	/**
	 * Check if for current UDID a place-access is available
	 */
	public static Result<ContentInfo> fetchPlaceAccess(int place_id, String apid) {
		Result<ContentInfo> ret = new Result<ContentInfo>();
		// data is created before the request, so callers get a ContentInfo even when the request
		// fails.
		ret.data = new ContentInfo();

		String udid = Session.getInstance().getDeviceId();
		String url = App.getInstance().getState().getMainJson().getPaymentsProbeAbo();

		// String.format also runs over the base url, so that url must hold no % signs; udid D,
		// product P and place 7 give url?udid=D&product_id=P&pdf_place_id=7.
		String final_url = String.format(url + "?udid=%s&product_id=%s&pdf_place_id=%d", udid, apid, place_id);
		final_url+=buildExtraParams();

		String strtxt = null;
			try {
				HttpResult<String> res = HttpHelper.postText(final_url);
				if (res.isOk()) {
					strtxt = res.getBody();

				} else {
					ret.success = false;
					return ret;
				}
			} catch (Exception e1) {
				ret.success = false;
				return ret;
			}
		try {
			// The product id and place id are copied into url and size before the status check. A
			// reply that is empty or is not a JSON array leaves these fields untouched, because
			// the JSONException is swallowed.
			JSONObject json = new JSONArray(strtxt).getJSONObject(0);

			((ContentInfo)ret.data).url = apid;
			((ContentInfo)ret.data).size = place_id;

			// Only an ok status marks the content as cached and reads currentDate; if that date
			// fails to parse, modified stays unset.
			if (json.getString("status").equalsIgnoreCase("ok")) {
				((ContentInfo)ret.data).cached = true;

				try {
					((ContentInfo)ret.data).modified = dateTimeFormat.parse(json.getString("currentDate"));
				} catch (Throwable t) {
					;
				}
			}

		} catch (JSONException e) {
			;
		}

		return ret;
	}


	/**
	 * Get the subscription status for given calendar_day and Device.
	 */
	public static Result<Subscription> fetchSubscriptionStatus(String apid, int days, int place_id, int page_id, Date date, String transactionId, String  subscriptionURLIOS, String gpToken, String originalStoreProduct, String amount, String currency)
	{
		Result<Subscription> ret = new Result<Subscription>();
		// The place id, page id and product id go into status, version and plan before any
		// request, so they come back even on failure.
		ret.data = new Subscription();

		((Subscription)ret.data).status = place_id;
		((Subscription)ret.data).version = page_id;
		((Subscription)ret.data).plan = apid;

		String d = "";

		SimpleDateFormat smdp = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// If encoding fails, d stays empty; otherwise it is a ready query pair,
			// date=yyyy-MM-dd, formatted with a local SimpleDateFormat.
			d = "date=" + URLEncoder.encode(smdp.format(date), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final String udid = Session.getInstance().getDeviceId();

		// The country comes from Session string slot 1, falling back to "de".
		String country= Session.getInstance().getString(1, "de");
		String url_orig= subscriptionURLIOS + String.format("?udid=%s&product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d&%s&country=%s&sys=%s", udid, apid, days, place_id, page_id, d, country, AppConfig.getPlatform());

		String url = null;

		// transactionId, gpToken and originalStoreProduct are appended unencoded and only when
		// non-empty. amount is appended whenever it is non-null, even if empty. currency is the
		// only value that is URL-encoded.
		if(transactionId != null && (transactionId.length() > 0))
		{
			url = url_orig + "&transactionId=" + transactionId;
		} else
		{
			url = url_orig;
		}

		// Android, Google Play Token
		if(gpToken != null && (gpToken.length() > 0))
		{
			url = url + "&gpToken=" + gpToken;
		}

		if(originalStoreProduct != null && (originalStoreProduct.length() > 0))
		{
			url = url + "&originalStoreProduct=" + originalStoreProduct;
		}

		// amount
		if(amount != null)
		{
			url = url + "&amount=" + amount;
		}

		// currency
		if(currency != null)
		{
			try {
				url = url + "&currency=" + URLEncoder.encode(currency, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		url+=buildExtraParams();

		// The ssoId from Session string slot 12 is appended last, after the extra params.
		String ssoId = Session.getInstance().getString(12, null);
		url+= ssoId == null ? "" : "&ssoId=" + ssoId;

		final String final_url = url;

		String strtxt= null;
			try {
				HttpResult<String> res = HttpHelper.postText(final_url);
				if (res.isOk()) {
					strtxt = res.getBody();

				} else {
					ret.success = false;
					return ret;
				}
			} catch (Exception e) {
				ret.success = false;
				return ret;
			}

				// From here on, success stays true even if the body does not parse. trial starts
				// false and becomes true only as the last step of a fully parsed ok reply. A
				// failure part way therefore leaves earlier fields set but trial false.
				ret.success = true;
				((Subscription)ret.data).trial = false;

				JSONObject json = null;
				try {
					json = new JSONArray(strtxt).getJSONObject(0);

					// Copies the optional status flag, then derives deleted from tryAgain. The
					// string "1" gives true; optBoolean then overrides that with a JSON boolean or
					// a "true"/"false" string, and falls back to the string result for other
					// values.
					if (json.has(Constants.Response.statusFlagKey))
						((Subscription)ret.data).type = json.getString(Constants.Response.statusFlagKey);

					((Subscription)ret.data).deleted = json.optString("tryAgain", "").equals("1");
					((Subscription)ret.data).deleted = json.optBoolean("tryAgain", ((Subscription)ret.data).deleted); //* damit auch 'true', nicht nur "1" *//

					// Only an ok status fills the dates: currentDate uses the full timestamp
					// format and startDate uses the date-only format.
					if (json.getString("status").equalsIgnoreCase("ok")) {
						Calendar calendar = Calendar.getInstance();

						((Subscription)ret.data).renewDate = dateTimeFormat.parse(json.getString("currentDate"));
						((Subscription)ret.data).startDate = (dateFormat.parse(json.getString("startDate")));
						((Subscription)ret.data).id = json.getInt("days");

						//calc enddate
						calendar.setTime(((Subscription)ret.data).startDate);
						// The day count from days, kept in id, is added to startDate to get
						// endDate, so 30 days gives an end date 30 days after the start.
						calendar.add(Calendar.DAY_OF_YEAR, ((Subscription)ret.data).id);
						((Subscription)ret.data).endDate = calendar.getTime();

						if(json.has("orderId")) ((Subscription)ret.data).code = json.getString("orderId");

						// An ok reply without a status flag gets type "no".
						if(((Subscription)ret.data).type==null) ((Subscription)ret.data).type = "no";

						((Subscription)ret.data).trial = true;
					}
				} catch (Exception e2) {
					;
				}

			return ret;
	}

	/**
	 * Fetches the app status for the given device.
	 */
	public static Result<AppStatusInfo> fetchAppStatus(String p4pcmd, String udid) {
		Result<AppStatusInfo> ret= new Result<AppStatusInfo>();
		String strtxt= null;

		// The udid is appended unencoded, followed by the device details from buildAppParams.
		String url=p4pcmd +"?udid="+udid+buildAppParams();

		try {
			HttpResult<String> res = HttpHelper.get(url);
			if (res.isOk()) {
				strtxt = res.getBody();
				// If AppStatusInfo parsing throws, the catch below marks failure and data is not
				// assigned on that path.
				ret.data = new AppStatusInfo(strtxt);
				ret.success = true;
			}
			else
			{
				// A non-OK HTTP answer still returns an empty AppStatusInfo, so data is set.
				ret.data = new AppStatusInfo();
				ret.success = false;
			}
		} catch (Throwable t) {
			ret.success= false;
		}


		return ret;
	}

	public static Result<ShelfInfo> fetchPaymentStatus(String urlIn, String apid, String udid) {
		Result<ShelfInfo> ret= new Result<ShelfInfo>();
		String strtxt= null;
		String url = urlIn +"?udid="+udid+"&appid="+apid+buildAppParams();

		try {
			ret.data= new ShelfInfo();
			// name and url echo the appid and udid; they are set before the request, so they
			// survive failures.
			ret.data.name= apid;
			ret.data.url= udid;

			HttpResult<String> res  = HttpHelper.get(url);
			if (res.isOk()) {
				strtxt= res.getBody();
				JSONObject r= null;
				r = (new JSONArray(strtxt)).getJSONObject(0);
				// Only an ok status parses the payments into shelves; otherwise description
				// carries the server error or "error". success means the call and parsing went
				// through, not that status was ok.
				ret.data.active= r.getString("status").equalsIgnoreCase("ok");
				if (ret.data.active) ret.data.shelves= parsePurchases(r.getJSONArray("payments"));
				else ret.data.description= r.optString("error", "error");

				ret.success= true;
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}

	/**
	 *
	 * @param udid
	 * @param apid
	 * @param ssoid
	 * @param p4pcmd URL with three %@ placeholders for udid, apid and ssoid
	 * @return
	 */
	public static Result<StatusMessage> sendAuthRequest(String udid, String apid, String ssoid, String p4pcmd) {
		Result<StatusMessage> ret= new Result<StatusMessage>();

		String strtxt= null;
		// Fills the three %@ placeholders in order with udid, apid and ssoid. replaceFirst treats
		// $ and backslash in these values as replacement syntax, and a null value throws here,
		// outside the try.
		String pc= p4pcmd.replaceFirst("%@", udid).replaceFirst("%@", apid).replaceFirst("%@", ssoid);

		ret.data= new StatusMessage();
		try {

			HttpResult<String> res  = HttpHelper.fetchPlain(pc, null, false);
			if (res.isOk()) {
				strtxt= res.getBody();
				// Either marker counts, and "Alles o.k." contains no "ok" substring, so both
				// checks are needed. Only a match sets data.success and puts the ssoid into
				// message.
				if (strtxt.contains("Alles o.k.") || strtxt.contains("ok")) {
					ret.data.success= true;
					ret.data.message = ssoid;
				}
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}

	/**
	 * Sends the download report to the server.
	 * @param url			report URL
	 * @param downloads		downloads to report
	 * @return Result with the answer of the server
	 */
	public static Result<Token> sendReport(String url, List<EditionDownload> downloads)
	{
		Result<Token> ret= new Result<Token>();
		ret.data= new Token();

		String udid= Session.getInstance().getDeviceId();

		// companyId from AppConfig is passed to EditionDownload.toJson in the pageCount position.
		int pageCount= AppConfig.instance.companyId;

		final JSONObject json= EditionDownload.toJson(udid, pageCount, downloads);
		String strtxt= null;

		try {
			// The report JSON goes into the query string as it is. The HTTP status is not checked,
			// so any body is parsed as a single JSON object.
			HttpResult<String> res = HttpHelper.postText(url + "?report=" + json.toString());

			strtxt = res.getBody();

			JSONObject r= new JSONObject(strtxt); // response

			// A missing status counts as "ERROR", so valid is false and token takes errorMessage
			// or its default.
			String s= r.optString("status", "ERROR");

			((Token)ret.data).valid= s.equalsIgnoreCase("ok");
			if (((Token)ret.data).valid)
				((Token)ret.data).token = "OK";
			else
				((Token)ret.data).token= r.optString("errorMessage", "no err msg..");

			ret.success= true; // http-query successful anyway

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}

	/**
	 *
	 * @param url URL in which %@ is replaced with the current device id
	 * @param reuseDeviceId
	 * @return Result containing the parsed payments
	 */
	private static Result<Vector<BookInfo>> fetchPaymentsFromUrl(String url, boolean reuseDeviceId)
	{
		Result<Vector<BookInfo>> ret= new Result<Vector<BookInfo>>();
		ret.data= new Vector<BookInfo>();
		JSONObject r= null;
		String strtxt= null;
		String final_url= url;

		String udid= Session.getInstance().getDeviceId();
		// Every %@ in url is replaced by the device id, not just the first.
		final_url= url.replace("%@", udid);

		final_url+=buildExtraParams();

		try {
			HttpResult<String> res = HttpHelper.postText(final_url);
			if (res.isOk()) strtxt = res.getBody();
			else {
				ret.success= false;
				return ret;
			}
		} catch (Exception e1) {
			ret.success= false;
			return ret;
		}

		try {
			r= (new JSONArray(strtxt)).getJSONObject(0);

			// A non-ok status, or a parse error, leaves data as the empty Vector created above.
			if (r.getString("status").equalsIgnoreCase("ok")) {
				ret.data= parsePurchases(r.getJSONArray("payments"));
			}
		} catch (Exception e) {
			;
		}


		return ret;
	}

	/**
	 * Fetches the accessible pdf places/documents of the given product for the current device.
	 */
	public static Result<Vector<PageEntry>> fetchAccessList(String productId)
	{
		String udid= Session.getInstance().getDeviceId();
		// The first %@ receives the device id, and every remaining %@ receives the product id.
		String final_url= App.getInstance().getState().getMainJson().getCouponCheck().replaceFirst("%@", udid).replace("%@", productId) + buildExtraParams();

		Result<Vector<PageEntry>> ret= new Result<Vector<PageEntry>>();
		ret.data= new Vector<PageEntry>();
		String strtxt= null;

		try {
			HttpResult<String> res = HttpHelper.postText(final_url);
			if (res.isOk()) strtxt = res.getBody();
			else {
				ret.success= false;
				return ret;
			}
		} catch (Exception e1) {
			ret.success= false;
			return ret;
		}

		// An error part way through keeps the entries already added to data.
		try {
			JSONObject r= new JSONArray(strtxt).getJSONObject(0);
			// message keeps the raw status string, so callers can see non-ok values.
			ret.message= r.getString("status");

			if (ret.message.equalsIgnoreCase("ok")) {
				Date currentDate= dateTimeFormat.parse(r.getString("currentDate"));

				// The reply takes one of three shapes: a list of documents, a list of places, or a
				// single flat entry.
				if (r.has("multiplePdfDocuments")) {
					JSONArray documents= r.getJSONArray("multiplePdfDocuments");
					for (int i=0; i < documents.length(); i++) {
						JSONObject document= documents.getJSONObject(i);
						PageEntry access= new PageEntry();
						access.position= document.getInt("pdfDocument");
						access.status= document.getInt("days");
						// Every document entry takes the top-level pdfPlace as its pageNumber.
						access.pageNumber= r.getInt("pdfPlace");
						access.title= productId;
						access.date= currentDate;
						ret.data.add(access);
					}
				}
				else if (r.has("multiplePdfPlaces")) {
					JSONArray places= r.getJSONArray("multiplePdfPlaces");
					for (int i=0; i < places.length(); i++) {
						JSONObject place= places.getJSONObject(i);
						PageEntry access= new PageEntry();
						// Place entries do not set position.
						access.status= place.getInt("days");
						access.pageNumber= place.getInt("pdfPlace");
						access.title= productId;
						access.date= currentDate;
						ret.data.add(access);
					}
				}
				else {
					PageEntry access= new PageEntry();
					// Missing keys become -1, and the entry is added only when pdfPlace is present
					// and not negative.
					access.position= r.optInt("pdfDocument", -1);
					access.status= r.optInt("days", -1);
					access.pageNumber= r.optInt("pdfPlace", -1);
					access.title= productId;
					access.date= currentDate;
					if (access.pageNumber >= 0)
						ret.data.add(access);
				}
			}
		} catch (Exception e) {
			;
		}

		return ret;
	}

	/**
	 * Query parameter names shared by buildExtraParams and the check methods.
	 */
	private static final String BP_UDID= "udid";
	private static final String BP_APPID= "appid";
	private static final String BP_P4PSSO_ID= "p4pssoId";


	private static String buildAppParams() {
		String ret="";

		try {
			DeviceInfo di= new DeviceInfo();
			// The string is built in full before it is assigned, so a failure in any encoder
			// returns an empty string rather than a partial one.
			ret="&app_version="+ di.encodedAppName()
					+"&application_id="+ di.encodedClientKey()
					+"&os_version="+ di.encodedOsVersion()
					+"&device_version="+ di.encodedDeviceModel()
					+"&language="+ di.encodedLocale()
					+ "&country=" + di.encodedCountryCode()
			;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return ret;
	}


	private static String buildExtraParams() {
		String ret= "";
		// Session string slot 11 becomes appid and slot 15 becomes p4pssoId, each unencoded and
		// only when set. With both set, the result is &appid=A&p4pssoId=B.
		String u= Session.getInstance().getString(11, (String)null);
		if (u!=null) ret+= "&" + BP_APPID + "=" + u;

		String p4pssoid= Session.getInstance().getString(15, (String)null);
		if (p4pssoid!=null) ret+= "&" + BP_P4PSSO_ID + "=" + p4pssoid;

		return ret;
	}


	/**
	 * Sends udid and appid as a GET. success means the reply parsed, while data.success tells
	 * whether status was ok, with detail holding the error or "error".
	 */
	public static Result<UpdateResult> checkRegistration(String url, String apid, String udid) {
		Result<UpdateResult> ret= new Result<UpdateResult>();

		JSONObject r= null;
		String strtxt= null;

		String url_orig= url + "?" + BP_UDID + "=" + udid + "&" + BP_APPID + "=" + apid;

		try {
			ret.data= new UpdateResult();
			// message and code echo apid and udid and are set before the request.
			ret.data.message= apid;
			ret.data.code= udid;

			HttpResult<String> res  = HttpHelper.get(url_orig);
			if (res.isOk()) {
				strtxt= res.getBody();
				r= (new JSONArray(strtxt)).getJSONObject(0);

				ret.data.success= r.getString("status").equalsIgnoreCase("ok");
				if (!ret.data.success) ret.data.detail= r.optString("error", "error");

				ret.success= true;
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}

	/**
	 * Same request and parsing as checkRegistration, but returns a LoginResult.
	 */
	public static Result<LoginResult> checkLicense(String url, String apid, String udid){
		Result<LoginResult> ret= new Result<LoginResult>();

		JSONObject r= null;

		String strtxt= null;
		String url_orig= url + "?" + BP_UDID + "=" + udid + "&" + BP_APPID + "=" + apid;

		try {
			ret.data= new LoginResult();
			ret.data.message= apid;
			ret.data.code= udid;

			HttpResult<String> res  = HttpHelper.get(url_orig);
			if (res.isOk()) {
				strtxt= res.getBody();
				r= (new JSONArray(strtxt)).getJSONObject(0);

				ret.data.success= r.getString("status").equalsIgnoreCase("ok");
				if (!ret.data.success) ret.data.detail= r.optString("error", "error");

				ret.success= true;
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}

	/**
	 * Same request and parsing as checkRegistration, but returns a SyncResult.
	 */
	public static Result<SyncResult> checkStatus(String url, String apid, String udid) {
		Result<SyncResult> ret= new Result<SyncResult>();

		JSONObject r= null;
		String strtxt= null;

		String url_orig= url + "?" + BP_UDID + "=" + udid + "&" + BP_APPID + "=" + apid;

		try {
			ret.data= new SyncResult();
			ret.data.message= apid;
			ret.data.code= udid;

			HttpResult<String> res  = HttpHelper.get(url_orig);
			if (res.isOk()) {
				strtxt= res.getBody();
				r= (new JSONArray(strtxt)).getJSONObject(0);

				ret.data.success= r.getString("status").equalsIgnoreCase("ok");
				if (!ret.data.success) ret.data.detail= r.optString("error", "error");

				ret.success= true;
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}


	/**
	 * A missing product, subscriptionPeriod, productId, groupID, purchases, date or days key
	 * throws JSONException to the caller; issueID is optional.
	 */
	private static Vector<BookInfo> parsePurchases(JSONArray aPayments2) throws JSONException {

		Vector<BookInfo> ret= new Vector<BookInfo>();

		for (int i=0; i < aPayments2.length(); i++) {
			JSONObject ji = (JSONObject) aPayments2.getJSONObject(i);
			JSONObject temp = (JSONObject) ji.getJSONObject("product");

			BookInfo bpp = new BookInfo();
			bpp.count = temp.getInt("subscriptionPeriod");
			bpp.name = temp.getString("productId");
			bpp.id = ji.getInt("groupID");

			if (ji.has("issueID"))
				bpp.position = ji.getInt("issueID");

			JSONArray e = ji.getJSONArray("purchases");
			bpp.entries = new Vector<DatedValue>();

			for (int j=0; j < e.length(); j++ ) {
				temp = (JSONObject) e.getJSONObject(j);
				DatedValue dv = new DatedValue(temp.getString("date"), temp.getInt("days"));
				// Purchases that DatedValue.equals judges equal are kept only once per payment.
				if (!bpp.entries.contains(dv))
					bpp.entries.add(dv);
			}

			ret.add(bpp);
		}

		return ret;
	}
}
