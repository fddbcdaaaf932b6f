package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

/**
 * Receives a tile once its bitmap is rendered or loaded; may be called off the UI thread.
 */
public interface BitmapLoadListener {
	public void onBitmapLoaded(Tile tile);
}
