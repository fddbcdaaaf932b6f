/*
 * Sets a loaded thumbnail on the main thread, but only if the holder still shows a result on the
 * tile's page, because list rows are reused for other results. Like bind, it picks the image view
 * by the page's orientation.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.Tile;

final class ThumbnailApplier implements Runnable {

    final ResultViewHolder holder;
    final Tile tile;

    ThumbnailApplier(ResultViewHolder holder, Tile tile) {
        this.holder = holder;
        this.tile = tile;
    }

    @Override
    public void run() {

        if(tile.getPageIndex() == holder.result.getPage().getPageIndex()) {//Still the same page, no recycling issues

            if(holder.result.getPage().isLandscape()) {
                holder.thumbView.setImageBitmap(tile != null ? tile.getBitmap() : null);
            } else {
                holder.altThumbView.setImageBitmap(tile != null ? tile.getBitmap() : null);
            }

        }

    }

}
