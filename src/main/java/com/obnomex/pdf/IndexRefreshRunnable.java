/*
 * Makes the index grid redraw its items, and does nothing while the activity has no grid adapter
 * yet.
 */
package com.obnomex.pdf;

final class IndexRefreshRunnable implements Runnable
{
   final PdfIndexActivity activity;

   IndexRefreshRunnable(PdfIndexActivity activity)
   {
    this.activity = activity;
   }

   @Override
   public final void run()
   {
      if (activity.gridAdapter != null)
      {
         activity.gridAdapter.notifyDataSetChanged();
      }
   }

}
