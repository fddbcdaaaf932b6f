/*
 * Sets a loaded tile's bitmap on an index item's thumbnail, and is posted through that view so the
 * change runs on the UI thread.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

final class IndexThumbnailRunnable implements Runnable
{
   final PdfIndexViewHolder holder;
   final Tile               render;

   IndexThumbnailRunnable(PdfIndexViewHolder holder, Tile render)
   {
      this.holder = holder;
      this.render = render;
   }

   @Override
   public final void run()
   {
      holder.thumbView.setImageBitmap(render.getBitmap());
   }
}
