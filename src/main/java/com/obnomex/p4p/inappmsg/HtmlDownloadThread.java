/*
 * Downloads a message's HTML page, from the URL in its text, into index.html in that message's
 * directory, either on a new thread or on the caller's thread.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

final class HtmlDownloadThread extends Thread
{
	InappMessage message;
	
	public HtmlDownloadThread(InappMessage msg)
	{
		this.message = msg;
	}
	
	/**
	 * Copies in 10 KB chunks until end of stream, and closes neither stream.
	 */
	private static void copyStream(InputStream in , OutputStream out)
	{
		byte[] bbuf = new byte[1024 * 10];
		
		// Any read or write error ends the copy and is passed on to the caller.
		while( true)
		{
			try
			{
				int read = in.read( bbuf, 0, bbuf.length );
				
				if( read == -1)
					break;
				
				out.write( bbuf, 0, read);
			}
			catch( Exception e)
			{
				throw new RuntimeException( e);
			}
		}
	}
	
	public final void download( boolean bg)
	{
		// true starts a new thread and returns at once; false runs the download on the caller's
		// thread and blocks until it finishes.
		if( bg)
			start();
		else
			run();
	}
	
	@Override
	public final void run()
	{
		FileOutputStream out = null;
		File indexFile = null;
		boolean ok = false;
		try
		{
			File targetDir = message.getDirectory();
			if( ! targetDir.isDirectory() )
			{
				targetDir.mkdirs();
			}
			
			indexFile = new File( targetDir, "index.html");
			if( ! indexFile.exists())
				indexFile.createNewFile();
			
			// The file is opened and truncated before the request; a failed request or copy
			// removes it again below.
			out = new FileOutputStream( indexFile);
			
			HttpClient client = HttpHelper.createDefaultClient();
			
			HttpResponse resp = client.execute( new HttpGet( message.getText()));
			// Any status of 300 or above counts as failure; for example, a 404 reply throws here.
			if( resp.getStatusLine().getStatusCode() >= 300)
				throw new IOException( "HTTP " + resp.getStatusLine().getStatusCode());
			
			InputStream in = resp.getEntity().getContent();
			
			copyStream( in, out );
			ok = true;
		}
		catch( Throwable t)
		{
		}
		finally
		{
			try { out.close();
			} catch( Throwable t) {}
			if( ! ok && indexFile != null)
				indexFile.delete();
		}
	}
}
