/*
 * Runs when the load-error dialog is cancelled, for example with the back key, and closes the
 * activity just as the close button does.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class ErrorCancelListener implements DialogInterface.OnCancelListener
{
   final PdfHtmlViewClient webClient;

   ErrorCancelListener(PdfHtmlViewClient webClient)
   {
    this.webClient = webClient;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      webClient.activity.closeActivity(null);
   }
}
