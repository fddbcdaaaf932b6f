/*
 * Shares a bitmap with other apps. shareImageAsync hands the image to a background task that
 * writes it to a file and then, on the main thread, calls shareImage2 with the file URI.
 * shareImage2 opens a system chooser for that URI and adds an extra entry for each activity that
 * answers a send-to intent of the same type.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class ImageShare {
    public static final String TAG = ImageShare.class.getSimpleName();

    public static void shareImageAsync(final Activity a, final Bitmap img, final String mime, final int stringResChooser) {
        SaveImageTask t = new SaveImageTask(a, img, mime, a.getString(stringResChooser));
        // The call returns at once; the chooser opens only after the save finishes with a non-null
        // URI.
        t.execute((Void) null);
    }

    /**
     * share image via chooser dialog
     *
     * @return true if the chooser was started
     */
    public static boolean shareImage2(Activity a, Uri contentUri, String mime, String title) {

        boolean success = true;

        try {
            PackageManager pm = a.getPackageManager();
            //First find all the package names for targets
            Intent chooserIntent;
            chooserIntent = new Intent(Intent.ACTION_SEND);
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            chooserIntent.setType(mime);
            chooserIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            mailIntent.setType(mime);
            mailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            chooserIntent = Intent.createChooser(chooserIntent, title);

            // The ACTION_SENDTO intent is used only for this query and is never started; each
            // matching activity becomes an ATTACH_DATA intent that is listed ahead of the
            // chooser's own targets.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(mailIntent, 0);

            Intent[] extraIntents = new Intent[resInfo.size()];

            for (int i = 0; i < resInfo.size(); i++) {

                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent intent = new Intent();

                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction("android.intent.action.ATTACH_DATA");
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                extraIntents[i] = new Intent(intent);
            }

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

            a.startActivity(chooserIntent);

        } catch (Throwable t) {
            success = false;
            Log.e(TAG, "FAILED shareImage( " + mime + ": " + contentUri + " )", t);
        }

        return success;
    }

}
