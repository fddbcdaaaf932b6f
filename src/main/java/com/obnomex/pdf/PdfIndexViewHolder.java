/*
 * Holds the views of one index grid item and fills them from a page. It shows a check mark when
 * the page is available and a highlight when the page index is one of the activity's one or two
 * selected pages. It also shows a title built from the page's spans and a thumbnail from the
 * shared bitmap cache. The holder registers itself as the cache listener, so a tile that arrives
 * later reaches the thumbnail only if it still matches the bound page.
 */
package com.obnomex.pdf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.Tile;

public final class PdfIndexViewHolder implements BitmapLoadListener
{
   final PdfIndexActivity host;
   PageView               page;
   TextView               titleView;
   ImageView              thumbView;
   View                   checkView, highlightView;

   public PdfIndexViewHolder(PdfIndexActivity host, View view)
   {
      this.host = host;
      titleView = (TextView) view.findViewById(R.id.index_item_title);
      thumbView = (ImageView) view.findViewById(R.id.index_item_thumb);
      checkView = view.findViewById(R.id.index_item_check);
      highlightView = view.findViewById(R.id.index_item_highlight);
   }

   public final void bind(PageView page, int position)
   {
      this.page = page;

      // is page available?
      if (PdfIndexActivity.isEngineAvailable(page))
         checkView.setVisibility(View.VISIBLE);
      else
         checkView.setVisibility(View.INVISIBLE);

      // is page part of the current selection?
      boolean selected = false;
      // Example: with selectedPages {6, 7}, a page with index 7 is highlighted, and the second
      // slot is read only when the array has one.
      if ((host.selectedPages != null)
          && ((host.selectedPages[0] == page.getPageIndex()) || ((host.selectedPages.length > 1) && (host.selectedPages[1] == page.getPageIndex()))))
         selected = true;

      if (selected)
         highlightView.setBackgroundColor(host.getResources()
                                              .getColor(R.color.selected_page_highlight));
      else
         highlightView.setBackgroundColor(0);

      // display the page title on the index thumbnail
      titleView.setText(host.formatPageRange(page.getXSpans()));
      Tile render = PdfReaderActivity.getInstance()
                                     .getBitmapCache()
                                     .requestThumbTile(position, this);

      if ((render != null) && (render.getBitmap() != null))
      {
         thumbView.setImageBitmap(render.getBitmap());
      }
      else
      {
         // Clearing the image keeps a recycled view from showing the previous page's thumbnail
         // until the requested tile arrives.
         thumbView.setImageBitmap(null);
      }
   }

   @Override
   public final void onBitmapLoaded(Tile render)
   {
      // check if this cache item belongs to the current page
      if ((page.getPageIndex() == render.getPageIndex()) && (render.getBitmap() != null)) { thumbView.post(new IndexThumbnailRunnable(this,
                                                                                                                                     render)); }
   }

}
