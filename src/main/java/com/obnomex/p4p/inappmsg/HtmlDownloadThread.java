package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Streams a message's page from its text URL into index.html in the message directory.
 */
final class HtmlDownloadThread extends Thread
{
	InappMessage message;
	
	public HtmlDownloadThread(InappMessage msg)
	{
		this.message = msg;
	}
	
	private static void copyStream(InputStream in , OutputStream out)
	{
		byte[] bbuf = new byte[1024 * 10];
		
		// Any read or write error ends the copy silently, leaving a partial file that later counts
		// as present.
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
				break;
			}
		}
	}
	
	/**
	 * true runs on a new thread, false blocks the caller.
	 */
	public final void download( boolean bg)
	{
		if( bg)
			start();
		else
			run();
	}
	
	@Override
	public final void run()
	{
		FileOutputStream out = null;
		try
		{
			File targetDir = message.getDirectory();
			if( ! targetDir.isDirectory() )
			{
				targetDir.mkdirs();
			}
			
			File indexFile = new File( targetDir, "index.html");
			if( ! indexFile.exists())
				indexFile.createNewFile();
			
			// The file is opened and truncated before the request, so a failed request leaves an
			// empty index.html.
			out = new FileOutputStream( indexFile);
			
			HttpClient client = HttpHelper.createDefaultClient();
			
			HttpResponse resp = client.execute( new HttpGet( message.getText()));
			
			InputStream in = resp.getEntity().getContent();
			
			copyStream( in, out );
		}
		catch( Throwable t)
		{
		}
		finally
		{
			try { out.close();
			} catch( Throwable t) {}
		}
	}
}
