/*
 * Puts a loaded tile's bitmap into a page strip item's placeholder view, which shows the thumbnail
 * for portrait pages, and then asks that view to redraw.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

final class PageSmallImageRunnable implements Runnable
{
   final PdfPageViewHolder holder;
   final Tile               render;

   PageSmallImageRunnable(PdfPageViewHolder holder, Tile render)
   {
      this.holder = holder;
      this.render = render;
   }

   @Override
   public final void run()
   {
      holder.placeholderView.setImageBitmap(render.getBitmap());
      holder.placeholderView.postInvalidate();
   }
}
