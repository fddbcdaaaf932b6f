package com.obnomex.pdf.engine;

/**
 * Renders tiles taken from the manager; sleeps until wake is called when the queue is empty.
 */
final class TileRenderThread extends Thread
{
	final TileManager owner;
	boolean running = true;
	private boolean wakePending;
	   /**
     * Construct and start the thread
     * @param manager owning manager
     */
    public TileRenderThread(TileManager manager)
    {
    	super();
    	owner = manager;
    	start();
    }
    
    private synchronized void awaitWork()
    {
    	try
    	{
    		// A wake that arrives before this wait is remembered, so the thread polls again
    		// instead of waiting.
    		if (!wakePending)
    			wait(); 
    		wakePending = false;
    	}
    	catch (Throwable t)
    	{
    	}
    }
    
    /**
     * Wake the thread.  Call when any work comes into the queue
     */
    public final synchronized void wake()
    {
    	wakePending = true;
    	notify();
    }

    @Override
    public final void run()
    {
		while (running) 
		{
            try 
            {
            	Tile tile = owner.pollTile();
            	if (tile != null)
            	{
            		long ts = System.currentTimeMillis();
            		
            		tile.render();
            		
            		// Once stopped, the bitmap of the tile just rendered is released, since nobody
            		// will draw it.
            		if (!running)			// Release the tile that was interrupted by stop
            			tile.recycleBitmap();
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
