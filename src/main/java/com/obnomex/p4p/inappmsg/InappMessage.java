/*
 * Holds one server message: its id, text, format, type, confirmed and synced flags, and the raw
 * JSON entry it came from. writeTo and the DataInput constructor give the binary form that
 * MessageCache stores. writeToParcel writes a Parcel form in the same field order. Equality and
 * the hash use only the id, and the message's page lives in a per-id folder under
 * InappMessageManager's directory.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable
{
	private int msgId;
	private String text;
	private String format;
	private String type;
	
	private boolean confirmed, synced;
	
	/**
	 * Null when the message was restored from stored text that is not valid JSON.
	 */
	private JSONObject json;
	
	private File indexFile;
	
	InappMessage( int id , String messageText , String format , String type, JSONObject jsonObj)
	{
		this.msgId = id;
		this.text = messageText;
		this.format = format;
		this.type = type;
		
		this.confirmed = false;
		this.synced = false;
		
		this.json = jsonObj;
	}
	
	InappMessage(DataInput in) throws IOException
	{
		this.msgId = in.readInt();
		// The stored string is the raw JSON when there was one, and plain text otherwise, so
		// parsing decides which it is. Valid JSON supplies the text from its msg key; anything
		// else is used as the text itself.
		String input = in.readUTF();
		try
		{
			this.json = new JSONObject(input);
			String msg = this.json.getString("msg");
			this.text = msg;
		}
		catch( Throwable t)
		{
			this.text = input;
		}
		// Fields must be read in writeTo's order: id, text or JSON, format, type, confirmed,
		// synced.
		this.format = in.readUTF();
		this.type = in.readUTF();
		this.confirmed = in.readBoolean();
		this.synced = in.readBoolean();
	}
	
	public final Integer getId()
	{
		return msgId;
	}
	
	public final String getExtra(String key, String defaultVal)
	{
		// Returns the key's string from the raw JSON, or null when the key is absent or no JSON is
		// held.
		return this.json != null ? this.json.optString(key, null) : null;
	}
	
	final void writeTo(DataOutput out) throws IOException
	{
		out.writeInt(msgId);
		// writeUTF throws for a string longer than 65535 encoded bytes, which makes the whole
		// cache save fail.
		out.writeUTF(this.json != null ? this.json.toString() : this.text);
		out.writeUTF(this.format);
		out.writeUTF(this.type);
		out.writeBoolean(confirmed);
		out.writeBoolean(synced);
	}
	
	final void setType(String type)
	{
		this.type = type;
	}

	final void setConfirmed( final boolean confirmed )
	{
		this.confirmed = true;
	}
	
	public final String getText()
	{
		return this.text;
	}
	
	final void setSynced(boolean sync)
	{
		this.synced = sync;
	}
	
	public final String getType()
	{
		return this.type;
	}
	
	public final boolean isConfirmed()
	{
		return this.confirmed;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public final boolean isSynced()
	{
		return this.synced;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if( this == obj)
			return true;
		if( obj == null)
			return false;
		if( getClass() != obj.getClass())
			return false;
		
		InappMessage o = (InappMessage)obj;
		
		boolean same = this.msgId == o.msgId;
		
		return same;
	}
	
	public final String getFileUrl()
	{
		String url = null;
		
		if( this.indexFile == null)
		{
			// The path is built once and then reused. For id 42 it is the manager directory plus
			// /42/index.html.
			this.indexFile = new File( InappMessageManager.getInstance().getDirectory().getAbsolutePath() + "/" + this.msgId + "/index.html" );
		}
		
		if( this.indexFile.exists())
		{
			url = "file://" + this.indexFile.getAbsolutePath();
		}
		else
		{
			// A missing page returns null. For an HTML message it also starts a background
			// download, so a later call can find the file.
			if( type.equals( "HTML"))
				new HtmlDownloadThread( this ).download(true);
		}
		
		return url;
	}
	
	public final File getDirectory()
	{
		// This is the same per-id folder that getFileUrl uses. It needs an initialized manager,
		// because the manager's directory is null before init.
		return new File( InappMessageManager.getInstance().getDirectory().getAbsolutePath() + "/" + this.msgId + "/");
	}
	
	public int hashCode()
	{
		// Consistent with equals, which compares only ids.
		return msgId + 31;
	}
	
	public String toString()
	{
		return "InappMessage [mId=" + this.msgId + ", mMessgeText=" + this.text + ", mFormat=" + this.format + ", mType=" + this.type + ", mConfirmed="
				+ this.confirmed + ", mSync=" + this.synced + "]";
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.msgId);
		dest.writeString(this.json != null ? this.json.toString() : this.text);
		dest.writeString(this.format);
		dest.writeString(this.type);
		dest.writeByte((byte) ( confirmed ? 1 : 0 ));
		dest.writeByte((byte) ( synced ? 1 : 0 ));
	}
}
