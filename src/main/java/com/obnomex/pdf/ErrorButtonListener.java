/*
 * Closes the HTML5 activity when the load-error dialog's close button is pressed, calling
 * closeActivity with null.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class ErrorButtonListener implements DialogInterface.OnClickListener
{
   final PdfHtmlViewClient webClient;

   ErrorButtonListener(PdfHtmlViewClient webClient)
   {
    this.webClient = webClient;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id)
   {
      webClient.activity.closeActivity(null);
   }

}
