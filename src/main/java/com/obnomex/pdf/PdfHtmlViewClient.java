/*
 * WebView client for the HTML5 reader. It shows the activity's progress bar while a page loads and
 * hides it when loading ends. A load error opens a dialog whose close button or cancel both close
 * the activity. Links under the activity's base URL stay in the WebView, and all other links go to
 * external apps.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.R;

final class PdfHtmlViewClient extends WebViewClient
{
   final PdfHTML5Activity activity;

   PdfHtmlViewClient(PdfHTML5Activity activity)
   {
    this.activity = activity;
   }

   @Override
   public final void onPageFinished(WebView view, String url)
   {
      activity.progressBar.setVisibility(View.INVISIBLE);
   }

   @Override
   public final void onPageStarted(WebView view, String url, Bitmap favicon)
   {
      activity.progressBar.setVisibility(View.VISIBLE);
   }

   @Override
   public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
   {

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      if (description == null)
      {
         description = activity.getString(R.string.error_no_description);
      }

      builder.setMessage(activity.getString(R.string.page_load_error, description));
      builder.setNeutralButton(activity.getString(R.string.button_close),
         new ErrorButtonListener(this));
      builder.setOnCancelListener(new ErrorCancelListener(this));

      AlertDialog dialog = builder.create();
      // Touches outside the dialog are ignored, so only the button or a cancel dismisses it, and
      // both end the activity.
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, String url)
   {
      // This is a plain string prefix test. Returning false lets the WebView load the URL itself,
      // and returning true below stops that load whether or not an app was found.
      if (url.startsWith(activity.baseUrl))
      {
         return false;
      }
      else
      {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(url));
         try
         {
            activity.startActivity(intent);
         }
         catch (ActivityNotFoundException e)
         {
            // No installed app can view this link, so it is not opened.
         }
         return true;
      }
   }

}
