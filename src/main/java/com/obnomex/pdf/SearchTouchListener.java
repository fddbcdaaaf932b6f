/*
 * Touch listener for the search result list. It hides the soft keyboard on every touch and returns
 * false, so the list still handles the event itself.
 */
package com.obnomex.pdf;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class SearchTouchListener implements OnTouchListener
{
   final PdfPageAdapter adapter;

   SearchTouchListener(PdfPageAdapter adapter)
   {
      this.adapter = adapter;
   }

   @Override
   public final boolean onTouch(View v, MotionEvent event)
   {
      adapter.keyboard.hideSoftInputFromWindow(adapter.searchInput.getApplicationWindowToken(),
                                               0);
      return false;
   }
}
