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

		String key2 = key.substring(9);

		String[] values = key2.split("\\.");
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
		ret.content = new ContentInfo();

		String udid = Session.getInstance().getDeviceId();
		String url = App.getInstance().getState().getConfig().getPlaceAccessUrl();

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
			JSONObject json = new JSONArray(strtxt).getJSONObject(0);

			((ContentInfo)ret.content).productId = apid;
			((ContentInfo)ret.content).placeId = place_id;

			if (json.getString("status").equalsIgnoreCase("ok")) {
				((ContentInfo)ret.content).accessible = true;

				try {
					((ContentInfo)ret.content).currentDate = dateTimeFormat.parse(json.getString("currentDate"));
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
		ret.content = new Subscription();

		((Subscription)ret.content).placeId = place_id;
		((Subscription)ret.content).documentId = page_id;
		((Subscription)ret.content).productId = apid;

		String d = "";

		SimpleDateFormat smdp = new SimpleDateFormat("yyyy-MM-dd");

		try {
			d = "date=" + URLEncoder.encode(smdp.format(date), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final String udid = Session.getInstance().getDeviceId();

		String country= Session.getInstance().getSetting(1, "de");
		String url_orig= subscriptionURLIOS + String.format("?udid=%s&product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d&%s&country=%s&sys=%s", udid, apid, days, place_id, page_id, d, country, AppConfig.getPlatform());

		String url = null;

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

		String ssoId = Session.getInstance().getSettingValue(12);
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

				ret.success = true;
				((Subscription)ret.content).valid = false;

				JSONObject json = null;
				try {
					json = new JSONArray(strtxt).getJSONObject(0);

					if (json.has(Constants.Response.statusFlagKey))
						((Subscription)ret.content).statusFlag = json.getString(Constants.Response.statusFlagKey);

					((Subscription)ret.content).tryAgain = json.optString("tryAgain", "").equals("1");
					((Subscription)ret.content).tryAgain = json.optBoolean("tryAgain", ((Subscription)ret.content).tryAgain); //* damit auch 'true', nicht nur "1" *//

					if (json.getString("status").equalsIgnoreCase("ok")) {
						Calendar calendar = Calendar.getInstance();

						((Subscription)ret.content).currentDate = dateTimeFormat.parse(json.getString("currentDate"));
						((Subscription)ret.content).startDate = (dateFormat.parse(json.getString("startDate")));
						((Subscription)ret.content).days = json.getInt("days");

						//calc enddate
						calendar.setTime(((Subscription)ret.content).startDate);
						calendar.add(Calendar.DAY_OF_YEAR, ((Subscription)ret.content).days);
						((Subscription)ret.content).endDate = calendar.getTime();

						if(json.has("orderId")) ((Subscription)ret.content).orderId = json.getString("orderId");

						if(((Subscription)ret.content).statusFlag==null) ((Subscription)ret.content).statusFlag = "no";

						((Subscription)ret.content).valid = true;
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

		String url=p4pcmd +"?udid="+udid+buildAppParams();

		try {
			HttpResult<String> res = HttpHelper.get(url);
			if (res.isOk()) {
				strtxt = res.getBody();
				ret.content = new AppStatusInfo(strtxt);
				ret.success = true;
			}
			else
			{
				ret.content = new AppStatusInfo();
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
			ret.content= new ShelfInfo();
			ret.content.appId= apid;
			ret.content.udid= udid;

			HttpResult<String> res  = HttpHelper.get(url);
			if (res.isOk()) {
				strtxt= res.getBody();
				JSONObject r= null;
				r = (new JSONArray(strtxt)).getJSONObject(0);
				ret.content.ok= r.getString("status").equalsIgnoreCase("ok");
				if (ret.content.ok) ret.content.payments= parsePurchases(r.getJSONArray("payments"));
				else ret.content.error= r.optString("error", "error");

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
		String pc= p4pcmd.replaceFirst("%@", udid).replaceFirst("%@", apid).replaceFirst("%@", ssoid);

		ret.content= new StatusMessage();
		try {

			HttpResult<String> res  = HttpHelper.fetchPlain(pc, null, false);
			if (res.isOk()) {
				strtxt= res.getBody();
				if (strtxt.contains("Alles o.k.") || strtxt.contains("ok")) {
					ret.content.ok= true;
					ret.content.ssoId = ssoid;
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
		ret.content= new Token();

		String udid= Session.getInstance().getDeviceId();

		int pageCount= AppConfig.instance.pageLimit;

		final JSONObject json= EditionDownload.toJson(udid, pageCount, downloads);
		String strtxt= null;

		try {
			HttpResult<String> res = HttpHelper.postText(url + "?report=" + json.toString());

			strtxt = res.getBody();

			JSONObject r= new JSONObject(strtxt); // response

			String s= r.optString("status", "ERROR");

			((Token)ret.content).ok= s.equalsIgnoreCase("ok");
			if (((Token)ret.content).ok)
				((Token)ret.content).message = "OK";
			else
				((Token)ret.content).message= r.optString("errorMessage", "no err msg..");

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
		ret.content= new Vector<BookInfo>();
		JSONObject r= null;
		String strtxt= null;
		String final_url= url;

		String udid= Session.getInstance().getDeviceId();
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

			if (r.getString("status").equalsIgnoreCase("ok")) {
				ret.content= parsePurchases(r.getJSONArray("payments"));
			}
		} catch (Exception e) {
			;
		}


		return ret;
	}

	/**
	 * Fetches the accessible pdf places/documents of the given product for the current device.
	 */
	public static Result<Vector<DocumentAccess>> fetchAccessList(String productId)
	{
		String udid= Session.getInstance().getDeviceId();
		String final_url= App.getInstance().getState().getConfig().getAccessListUrl().replaceFirst("%@", udid).replace("%@", productId) + buildExtraParams();

		Result<Vector<DocumentAccess>> ret= new Result<Vector<DocumentAccess>>();
		ret.content= new Vector<DocumentAccess>();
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

		try {
			JSONObject r= new JSONArray(strtxt).getJSONObject(0);
			ret.status= r.getString("status");

			if (ret.status.equalsIgnoreCase("ok")) {
				Date currentDate= dateTimeFormat.parse(r.getString("currentDate"));

				if (r.has("multiplePdfDocuments")) {
					JSONArray documents= r.getJSONArray("multiplePdfDocuments");
					for (int i=0; i < documents.length(); i++) {
						JSONObject document= documents.getJSONObject(i);
						DocumentAccess access= new DocumentAccess();
						access.documentId= document.getInt("pdfDocument");
						access.days= document.getInt("days");
						access.placeId= r.getInt("pdfPlace");
						access.productId= productId;
						access.currentDate= currentDate;
						ret.content.add(access);
					}
				}
				else if (r.has("multiplePdfPlaces")) {
					JSONArray places= r.getJSONArray("multiplePdfPlaces");
					for (int i=0; i < places.length(); i++) {
						JSONObject place= places.getJSONObject(i);
						DocumentAccess access= new DocumentAccess();
						access.days= place.getInt("days");
						access.placeId= place.getInt("pdfPlace");
						access.productId= productId;
						access.currentDate= currentDate;
						ret.content.add(access);
					}
				}
				else {
					DocumentAccess access= new DocumentAccess();
					access.documentId= r.optInt("pdfDocument", -1);
					access.days= r.optInt("days", -1);
					access.placeId= r.optInt("pdfPlace", -1);
					access.productId= productId;
					access.currentDate= currentDate;
					if (access.placeId >= 0)
						ret.content.add(access);
				}
			}
		} catch (Exception e) {
			;
		}

		return ret;
	}

	private static final String BP_UDID= "udid";
	private static final String BP_APPID= "appid";
	private static final String BP_P4PSSO_ID= "p4pssoId";


	private static String buildAppParams() {
		String ret="";

		try {
			DeviceInfo di= new DeviceInfo();
			ret="&app_version="+ di.getAppVersion()
					+"&application_id="+ di.getApplicationId()
					+"&os_version="+ di.getOsVersion()
					+"&device_version="+ di.getDeviceVersion()
					+"&language="+ di.getLanguage()
					+ "&country=" + di.getCountry()
			;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return ret;
	}


	private static String buildExtraParams() {
		String ret= "";
		String u= Session.getInstance().getSetting(11, (String)null);
		if (u!=null) ret+= "&" + BP_APPID + "=" + u;

		String p4pssoid= Session.getInstance().getSetting(15, (String)null);
		if (p4pssoid!=null) ret+= "&" + BP_P4PSSO_ID + "=" + p4pssoid;

		return ret;
	}


	public static Result<UpdateResult> checkRegistration(String url, String apid, String udid) {
		Result<UpdateResult> ret= new Result<UpdateResult>();

		JSONObject r= null;
		String strtxt= null;

		String url_orig= url + "?" + BP_UDID + "=" + udid + "&" + BP_APPID + "=" + apid;

		try {
			ret.content= new UpdateResult();
			ret.content.appId= apid;
			ret.content.udid= udid;

			HttpResult<String> res  = HttpHelper.get(url_orig);
			if (res.isOk()) {
				strtxt= res.getBody();
				r= (new JSONArray(strtxt)).getJSONObject(0);

				ret.content.ok= r.getString("status").equalsIgnoreCase("ok");
				if (!ret.content.ok) ret.content.error= r.optString("error", "error");

				ret.success= true;
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}

	public static Result<LoginResult> checkLicense(String url, String apid, String udid){
		Result<LoginResult> ret= new Result<LoginResult>();

		JSONObject r= null;

		String strtxt= null;
		String url_orig= url + "?" + BP_UDID + "=" + udid + "&" + BP_APPID + "=" + apid;

		try {
			ret.content= new LoginResult();
			ret.content.appId= apid;
			ret.content.udid= udid;

			HttpResult<String> res  = HttpHelper.get(url_orig);
			if (res.isOk()) {
				strtxt= res.getBody();
				r= (new JSONArray(strtxt)).getJSONObject(0);

				ret.content.ok= r.getString("status").equalsIgnoreCase("ok");
				if (!ret.content.ok) ret.content.error= r.optString("error", "error");

				ret.success= true;
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}

	public static Result<SyncResult> checkStatus(String url, String apid, String udid) {
		Result<SyncResult> ret= new Result<SyncResult>();

		JSONObject r= null;
		String strtxt= null;

		String url_orig= url + "?" + BP_UDID + "=" + udid + "&" + BP_APPID + "=" + apid;

		try {
			ret.content= new SyncResult();
			ret.content.appId= apid;
			ret.content.udid= udid;

			HttpResult<String> res  = HttpHelper.get(url_orig);
			if (res.isOk()) {
				strtxt= res.getBody();
				r= (new JSONArray(strtxt)).getJSONObject(0);

				ret.content.ok= r.getString("status").equalsIgnoreCase("ok");
				if (!ret.content.ok) ret.content.error= r.optString("error", "error");

				ret.success= true;
			} else {
				ret.success= false;
			}

		} catch (Throwable t) {
			ret.success= false;
		}

		return ret;
	}


	private static Vector<BookInfo> parsePurchases(JSONArray aPayments2) throws JSONException {

		Vector<BookInfo> ret= new Vector<BookInfo>();

		for (int i=0; i < aPayments2.length(); i++) {
			JSONObject ji = (JSONObject) aPayments2.getJSONObject(i);
			JSONObject temp = (JSONObject) ji.getJSONObject("product");

			BookInfo bpp = new BookInfo();
			bpp.subscriptionPeriod = temp.getInt("subscriptionPeriod");
			bpp.productId = temp.getString("productId");
			bpp.groupId = ji.getInt("groupID");

			if (ji.has("issueID"))
				bpp.issueId = ji.getInt("issueID");

			JSONArray e = ji.getJSONArray("purchases");
			bpp.purchases = new Vector<DatedValue>();

			for (int j=0; j < e.length(); j++ ) {
				temp = (JSONObject) e.getJSONObject(j);
				DatedValue dv = new DatedValue(temp.getString("date"), temp.getInt("days"));
				if (!bpp.purchases.contains(dv))
					bpp.purchases.add(dv);
			}

			ret.add(bpp);
		}

		return ret;
	}
}
