package com.obnomex.pdf.engine;

import java.util.ArrayList;

/**
 * Loads queued tiles from the thumb cache or from file.  Tiles that cannot be loaded are
 * handed to the manager for rendering.  This is the counterpart to the {@link TileRenderThread}
 */
final class TileLoaderThread extends Thread
{
	final TileManager owner;
	boolean running = true;

	protected ArrayList<Tile> queue = new ArrayList<Tile>();

	/**
	 * Construct and start the thread
	 * @param manager owning manager
	 */
	public TileLoaderThread(TileManager manager)
	{
		super();
		owner = manager;
		start();
	}
	
	private synchronized void wake()
	{
		notify();
	}
	
	private synchronized Tile idle()
	{
		return queue.isEmpty() ? null : queue.remove(0);
	}
	
	private synchronized void awaitWork()
	{
		try
		{
			if (queue.isEmpty())
				wait(); 
		}
		catch (Throwable t)
		{
		}
	}

	protected final synchronized void enqueue(Tile t)
	{
		// At most one pending entry per cache key; a repeat request replaces the older one.
		for (int i = 0; i < queue.size(); i++)					// Trim off any previous pending request for this tile
		{
			if (queue.get(i).getCacheKey().equals(t.getCacheKey()))
			{
				queue.remove(i);
				break;
			}
		}
		
		// Higher priority goes first, and a new tile goes ahead of pending ones with equal
		// priority, so newest requests win ties.
		for (int i = 0; i < queue.size(); i++)					// Place into PRIO order based on pending queue
		{
			if (t.getPriority() >= queue.get(i).getPriority())
			{
				queue.add(i, t);
				wake();
				return;
			}
		}
		queue.add(t);
		wake();
	}
	

	@Override
	public final void run()
	{
		while (running) 
		{
            try 
            {
            	Tile tile = idle();
            	if (tile != null)
            	{
            		long ts = System.currentTimeMillis();

            		boolean loaded = false;
            		if (tile.priority == 5)					// Tile backed by a file
            			loaded = tile.loadFromFile();
                	else
                		loaded = tile.loadFromCache();
            		// A cache or file miss is passed on for rendering.
            		if (loaded == false)
            			owner.enqueueTile(tile);
            	}
            	else
            		awaitWork();
            } 
            catch (Throwable e) 
            { 
            	;
            }
        }
    }
    
}
