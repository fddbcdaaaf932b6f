/*
 * Saves a bitmap on an AsyncTask and then shares it. onPreExecute shows a progress dialog on the
 * UI thread, and doInBackground compresses the bitmap into the app's external cache directory.
 * onPostExecute dismisses the dialog and starts the share only when a file URI came back. The
 * activity supplies strings and owns both the dialog and the chooser, so the task holds it until
 * it finishes.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.R;
import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileOutputStream;

final class SaveImageTask extends AsyncTask<Void, Integer, Uri> {

    protected Bitmap bitmap;
    protected String mimeType, title;
    protected ProgressDialog progressDialog;
    protected Activity activity;

    public SaveImageTask(Activity activity, Bitmap bitmap, String mimeType, String chooserTitle) {
        this.bitmap = bitmap;
        this.mimeType = mimeType;
        this.activity = activity;
        this.title = chooserTitle;
    }

    private Uri saveToCache() {
        Uri target = null;
        FileOutputStream fos = null;

        try {
            File cacheRoot = App.getInstance().getExternalCacheDir();
            if (!cacheRoot.exists()) {
                cacheRoot.mkdirs();
            }
            // The suffix is whole seconds since the epoch, so two saves of the same type in one
            // second get the same name, and the second overwrites the first.
            String fn = activity.getString(R.string.p4p_app_name) +
                    "-" + (System.currentTimeMillis() / 1000);

            //-- filetype
            Bitmap.CompressFormat outFormat = null;
            // Only image/jpeg and image/png, matched case-insensitively, choose a format and an
            // extension; the quality of 85 affects JPEG only, because PNG is lossless.
            if (this.mimeType.equalsIgnoreCase("image/jpeg")) {
                outFormat = Bitmap.CompressFormat.JPEG;
                fn = fn + ".jpg";
            } else if (this.mimeType.equalsIgnoreCase("image/png")) {
                outFormat = Bitmap.CompressFormat.PNG;
                fn = fn + ".png";
            }
            File file = new File(cacheRoot, fn);
            fos = new FileOutputStream(file);
            this.bitmap.compress(outFormat, 85, fos);
            target = Uri.fromFile(file);

        } catch (Throwable t) {
            Log.e(ImageShare.TAG, "FAILED ImgShareTask( " + this.mimeType + ": " + target + " )", t);
        } finally {
            try {
                fos.close();
            } catch (Throwable ignore) {
            }
        }
        return target;
    }

    @Override
    protected void onPostExecute(Uri result) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (result != null) {
            ImageShare.shareImage2(this.activity, result, this.mimeType, this.title);
        }
    }

    @Override
    protected Uri doInBackground(Void... arg0) {
        return saveToCache();
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setTitle(R.string.p4p_please_wait);
        this.progressDialog.show();
    }
}
