/*
 * Asks the server for a device's messages and merges them into the shared message cache.
 * fetchMessages posts the application id and device id as a form and reads the first object of the
 * JSON array reply. When that object's status is ok, it builds one InappMessage per entry of its
 * messages array. New ids are added to the cache, the cache is saved, and the page of each HTML
 * message in the reply is downloaded on the current thread. fetch runs all of this synchronously,
 * while execute runs it on an AsyncTask worker.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FetchMessagesTask extends AsyncTask
{

	private MessageCache cache;

	private InappListener listener;

	private String url;

	FetchMessagesTask(MessageCache messageCache, InappListener listener, String checkUrl)
	{
		this.cache = messageCache;
		this.listener = listener;
		this.url = checkUrl;
	}

	private FetchResult fetchMessages(String... params) // checks for messages
	{
		FetchResult result = new FetchResult(this);

		try
		{
			Map<String, String> data = new HashMap<String, String>();
			// params must hold the application id and then the device id; a shorter array ends as
			// GENERAL_ERROR.
			data.put("applicationId", params[0]);
			data.put("udid", params[1]);

			HttpResult<String> res = HttpHelper.postFormWithClient(
					InappMessageManager.createHttpClient(), url, data);

			if (!res.isOk())
			{
				result.setSuccess(false);
				result.setError("NETWORK_PROBLEM");
			}
			else
			{
				// check for success
				JSONArray jsonArr = new JSONArray(res.getBody());
				JSONObject obj = jsonArr.getJSONObject(0);

				// The status comparison ignores case, so "OK" also counts as success.
				if (obj.getString("status").equalsIgnoreCase("ok"))
				{
					// everything good, get messages
					JSONArray messages = obj.getJSONArray("messages");

					List<InappMessage> msgs = new ArrayList<InappMessage>();

					// Each entry must have id, msg, format and type, or getInt or getString
					// throws. All entries are parsed before any is cached, so one bad entry leaves
					// the cache untouched.
					for (int i = 0; i < messages.length(); i++)
					{
						JSONObject curObj = messages.getJSONObject(i);
						int msgId = curObj.getInt("id");
						String text = curObj.getString("msg");
						String format = curObj.getString("format");
						String type = curObj.getString("type");
						// The whole entry is kept so that extras such as couponCode can be read
						// later.
						InappMessage msg = new InappMessage(msgId, text, format, type, curObj);

						msgs.add(msg);
					}

					result.setMessages(msgs);

					for (InappMessage msg : msgs)
					{
						// Equality is by id, so a message already in the cache keeps its stored
						// confirmed and synced flags and the new copy is not added.
						if (!this.cache.contains(msg))
							this.cache.add(msg);
					}
					this.cache.save(); // update cache

					// check if required html files are available - if not,
					// download...
					for (InappMessage msg : msgs)
					{
						if (msg.getType().equals("HTML"))
						{
							// download(false) runs on this thread, so pages are fetched one after
							// another before fetchMessages returns. Pages of messages that were
							// already cached are fetched again.
							new HtmlDownloadThread(msg).download(false); // fetch
							// page
						}
					}
				}
				else
				{
					result.setError(obj.getString("error"));
					result.setSuccess(false);
				}
			}
		}
		catch (JSONException e)
		{
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}
		catch (Exception e)
		{
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}

		return result;
	}

	/**
	 * Runs the fetch synchronously on the calling thread.
	 * @param applicationId
	 * @param udid
	 */
	final void fetch( String applicationId , String udid)
	{
		// The FetchResult is discarded, so callers see only the effect on the cache.
		fetchMessages( applicationId, udid);
	}
	
	@Override
	protected final Object doInBackground(Object... params)
	{
		// The varargs must really be a String[]; a plain Object[] fails this cast.
		return fetchMessages((String[]) params);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
	}
}
