/*
 * Puts a loaded tile's bitmap into a page strip item's main thumbnail view, which landscape pages
 * use, and asks for a redraw.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

final class PageLargeImageRunnable implements Runnable
{
   final PdfPageViewHolder holder;
   final Tile               render;

   PageLargeImageRunnable(PdfPageViewHolder holder, Tile render)
   {
      this.holder = holder;
      this.render = render;
   }

   @Override
   public final void run()
   {
      holder.thumbView.setImageBitmap(render.getBitmap());
      holder.thumbView.postInvalidate();
   }
}
