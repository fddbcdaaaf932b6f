/*
 * Single shared entry point to in-app messages, and init must run first. init opens an encrypted
 * store in the app's external directory, keyed and named from the device id, and creates the
 * .inappmsgs folder for message pages. It then sets the static initialized flag and resends
 * pending confirmations. After that, refresh fetches messages on the calling thread,
 * confirmMessage sends one confirmation in the background, and the getters read the cache. Before
 * init, these methods do nothing or return empty lists.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Session;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

public final class InappMessageManager
{
	private static boolean initialized = false;
	
	private InappMessageStore store;
	
	private static InappMessageManager instance;
	
	private File directory;
	
	private InappMessageManager()
	{
	}
	
	private void refreshMessages( InappListener l)
	{
		if( initialized )
		{
			String udid = Session.getInstance().getDeviceId();
			
			String appId = null;
			
			{
				appId = AppConfig.instance.getBaseUrl();
			}
			
			// deliver all pending messages
			this.store.confirmAll( null, appId, udid);
		}
	}
	
	public static boolean init( String checkUrl, String confUrl, final int capacity)
	{
		if( TextUtils.isEmpty( checkUrl) || TextUtils.isEmpty( confUrl))
			return false;
		
		// The file name is the md5 of the device id plus ".iamsg", so each device id gets its own
		// file.
		final String fileName = Session.md5( Session.getInstance().getDeviceId() + ".iamsg");
		File file = new File( App.getInstance().getExternalDir(), fileName );
		
		// load is passed file.exists(), so the first run starts with an empty cache instead of
		// reading a file.
		InappMessageStore s = new InappMessageStore(
				file.getAbsolutePath(),
				AppConfig.instance.deriveKey1(Session.getInstance().getDeviceId()),
				checkUrl,
				confUrl,
				file.exists(), capacity 
				);
		
		// A new instance replaces any earlier one, including one made by getInstance before init.
		instance = new InappMessageManager();
		
		instance.store = s;
		
		instance.directory = new File( App.getInstance().getExternalDir(), ".inappmsgs");
		if( ! instance.directory.isDirectory() )
			instance.directory.mkdirs();
		
		initialized = true;
		
		instance.refreshMessages(null);
		
		return true;
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	public static InappMessageManager getInstance()
	{
		// Before init this creates an instance with no store and no directory; the initialized
		// checks keep the other methods from touching them.
		if( instance == null)
			instance = new InappMessageManager();
		return instance;
	}
	
	static HttpClient createHttpClient()
	{
		// Every request is sent with the configured API key and secret as credentials.
		return HttpHelper.createCredentialClient( AppConfig.instance.apiKey, AppConfig.instance.apiSecret );
	}
	
	/**
	 * Runs the fetch synchronously, so the calling thread blocks for the request and any HTML
	 * downloads. The base URL from AppConfig is sent as the application id.
	 */
	public final void refresh()
	{
		if( initialized && initialized)
		{
			String udid = Session.getInstance().getDeviceId();
			
			String appId = null;
			
			{
				appId = AppConfig.instance.getBaseUrl();
			}
			
			// refresh messages
			this.store.fetch( null, appId, udid, true );
		}
	}
	
	public final void confirmMessage( InappListener l, InappMessage msg )
	{
		if( initialized )
		{
			String udid = Session.getInstance().getDeviceId();
			
			String appId = null;
			
			{
				appId = AppConfig.instance.getBaseUrl();
			}
			
			// confirm message
			this.store.confirm( l, appId, udid, msg);
		}
	}
	
	public final List<InappMessage> getPendingMessages()
	{
		if( ! initialized )
			return new ArrayList<InappMessage>(1);
		
		return this.store.getPendingMessages(); // unconfirmed messages
	}
	
	public final List<InappMessage> getMessages()
	{
		if( ! initialized )
			return new ArrayList<InappMessage>(1);
		
		// Each call first starts background confirmations for unsynced messages, then returns the
		// cache's live list.
		refreshMessages( null );
		
		return this.store.getMessages();
	}
	
	public final File getDirectory()
	{
		// Null until init has run.
		return this.directory;
	}
}
