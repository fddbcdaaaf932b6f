/*
 * Declares what a holder of page tiles exposes: its owning manager and page, recycling and
 * clearing of tiles, loading and ready state, tile updates from a request list, and lookup of
 * tiles by type.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.c.Media;

import java.util.List;

/**
 * Host of tiles.
 */
public interface TileHost
{
	public TileManager getOwner();
	public PdfViewPage getPage();
	public void recycleTiles();
	public void clearTiles();
	public boolean isLoading();
	public boolean hasPendingTiles();
	public boolean updateTiles(List<Media> tileRequest);
	public boolean isZoomed();
	public boolean isReady();
	public List<Media> getTilesFor(int tileType);
}
