/*
 * Keeps the message list in memory and persists it through SecureSettings as a single record. The
 * list stays sorted by id, highest first, and is bounded by capacity: add evicts the lowest ids
 * and deletes their page folders. save writes a count followed by each message's writeTo form into
 * record 1 and then calls the parent's save. load reads the same layout back.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.SecureSettings;
import com.obnomex.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class MessageCache extends SecureSettings
{
	static final Comparator<InappMessage> ORDER_BY_ID = new MessageIdComparator();
	
	private List<InappMessage> messages;
	
	private final int capacity;
	
	MessageCache( String path, byte[] key, final int c )
	{
		super( path, key);
		
		this.messages = new ArrayList<InappMessage>();
		
		setSyncEnabled( true );
		
		this.capacity = c;
	}
	
	final void add( InappMessage m)
	{
		// There is no duplicate check here; callers test contains first.
		InappMessage toRemove = null;
		
		// drop the messages with the lowest ids until there is room
		while( this.messages.size() + 1 > this.capacity )
		{
			toRemove = null;
			
			for( InappMessage m2 : this.messages)
			{
				toRemove = toRemove == null ? m2 : ( toRemove.getId().intValue() > m2.getId().intValue() ? m2 : toRemove );
			}
			
			if( toRemove != null )
			{
				this.messages.remove( toRemove );
				
				FileUtils.deleteContents( toRemove.getDirectory(), true );
			}
		}
		
		
		this.messages.add(m);
		
		Collections.sort( this.messages, MessageCache.ORDER_BY_ID);
	}
	
	@Override
	public final synchronized boolean load()
	{
		// The list is cleared first, so a failed load leaves it empty, or holding only the entries
		// read before the error.
		this.messages.clear();
		
		boolean success = false;
		
		if( super.load() )
		{
			try
			{
				byte[] raw = readRecord( 1 );
				// A missing record counts as a successful load with no messages.
				if( raw != null )
				{
					DataInputStream in = new DataInputStream( new ByteArrayInputStream( raw ) );
					
					int entries = in.readInt();
					
					for( int i = 0; i < entries; i++ )
					{
						InappMessage n = new InappMessage( in );
						
						this.messages.add( n );
					}
				}
				
				Collections.sort( this.messages, MessageCache.ORDER_BY_ID  );
				
				success = true;
			}
			catch( Throwable t)
			{
			}
		}
		
		return success;
	}
	
	final boolean contains( InappMessage m )
	{
		// Uses equals, so only the id matters.
		return this.messages.contains( m );
	}
	
	@Override
	public final synchronized boolean save()
	{
		boolean success = false;
		
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			DataOutputStream dout = new DataOutputStream( bytes );
			
			dout.writeInt( this.messages.size() );
			
			for( InappMessage n : this.messages )
			{
				n.writeTo( dout );
			}
			// store data, then store to file
			writeRecord(1, bytes.toByteArray());
			
			// Returns the parent's save result. An error while serializing returns false without
			// writing the record.
			success = super.save();
		}
		catch( Throwable t)
		{
		}
		return success;
	}
	
	final List<InappMessage> getUnconfirmed()
	{
		List<InappMessage> ret = new ArrayList<InappMessage>();
		
		for( InappMessage n : this.messages)
		{
			if( ! n.isConfirmed() )
				ret.add( n );
		}
		return ret;
	}
	
	final List<InappMessage> getUnsynced()
	{
		List<InappMessage> ret = new ArrayList<InappMessage>();
		
		for( InappMessage n : this.messages)
		{
			// These are the confirmed messages not yet marked synced by a server reply, the set
			// that confirmAll resends.
			if( n.isConfirmed() && ! n.isSynced() )
				ret.add( n );
		}
		return ret;
	}
	
	final List<InappMessage> getAll()
	{
		// Returns the live list, not a copy, so callers see later adds, removals and sorts.
		return this.messages;
	}
	
	@Override
	public final void clear()
	{
		this.messages = new ArrayList<InappMessage>();
		
		save();
	}
}
