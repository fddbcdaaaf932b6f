/*
 * Binds one page strip item to a page. It shows a check mark when the adapter reports the page
 * available, a highlight when the adapter counts it as selected, and a label from the page's
 * spans. It also shows a thumbnail from the bitmap cache: landscape pages use the main image view,
 * while portrait pages use the placeholder view and keep the main view invisible. The holder is
 * the cache listener for its own request, and a tile that arrives later goes to the same view by
 * orientation, but only while it matches the bound page.
 */
package com.obnomex.pdf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.Tile;

public final class PdfPageViewHolder implements BitmapLoadListener
{
   final PdfPageAdapter     owner;
   PageView                 page;
   ImageView                thumbView;
   TextView                 titleView;
   ImageView                placeholderView;
   View                     checkView, highlightView;

   public PdfPageViewHolder(PdfPageAdapter owner, View view)
   {
      this.owner = owner;
      titleView = (TextView) view.findViewById(R.id.page_item_title);
      thumbView = (ImageView) view.findViewById(R.id.page_item_thumb);
      placeholderView = (ImageView) view.findViewById(R.id.page_item_placeholder);
      checkView = view.findViewById(R.id.page_item_check);
      highlightView = view.findViewById(R.id.page_item_highlight);
   }

   public final void bind(PageView pageObject, int index)
   {
      page = pageObject;

      // is page available?
      if (owner.isPageAvailable(pageObject))
         checkView.setVisibility(View.VISIBLE);
      else
         checkView.setVisibility(View.INVISIBLE);

      // is page part of the current selection?
      if (owner.isSelected(pageObject))
         highlightView.setBackgroundColor(owner.getReader()
                                                   .getResources()
                                                   .getColor(R.color.selected_page_highlight));
      else
         highlightView.setBackgroundColor(0);

      titleView.setText(owner.formatPageLabel(pageObject.getXSpans()));
      Tile render = null;

      // The two branches differ only in which image view shows the tile. GONE frees the
      // placeholder's space, while INVISIBLE keeps the main view's space in the layout.
      if (pageObject.isLandscape())
      {
         placeholderView.setVisibility(View.GONE);
         thumbView.setVisibility(View.VISIBLE);

         render = owner.getReader()
                           .getBitmapCache()
                           .requestThumbTile(index, this);

         // A null bitmap clears any image left from an earlier binding of this recycled view.
         if ((render != null) && (render.getBitmap() != null))
            thumbView.setImageBitmap(render.getBitmap());
         else
            thumbView.setImageBitmap(null);
      }
      else
      {
         placeholderView.setVisibility(View.VISIBLE);

         render = owner.getReader()
                           .getBitmapCache()
                           .requestThumbTile(index, this);

         if ((render != null) && (render.getBitmap() != null))
            placeholderView.setImageBitmap(render.getBitmap());
         else
            placeholderView.setImageBitmap(null);

         thumbView.setVisibility(View.INVISIBLE);
      }
   }

   @Override
   public final void onBitmapLoaded(Tile render)
   {
      // check if this cache item belongs to the current page
      if ((page.getPageIndex() == render.getPageIndex()) && (render.getBitmap() != null))
      {
         // Picks the view that bind used for this orientation, and a Handler on the main looper
         // makes the bitmap change on the UI thread.
         if (page.isLandscape())
            new Handler(Looper.getMainLooper()).post(new PageLargeImageRunnable(this,
                                                                                render));
         else
            new Handler(Looper.getMainLooper()).post(new PageSmallImageRunnable(this,
                                                                                render));
      }
   }
}
