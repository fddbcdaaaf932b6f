/*
 * Dialog OK handler that opens its URL, when non-empty, in a viewer app started as a new task,
 * then finishes the activity.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UrlOpenAndFinishListener implements DialogInterface.OnClickListener {
    final P4PActivity activity;
    final String url;

    @Override
    public final void onClick(final DialogInterface p_dialogInterface, final int p_id) {
        // With a null or empty URL nothing is opened, the inner check below can't match, and the
        // activity still finishes.
        if (url != null && url.length() > 0) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));

            // If no app handles the URL, startActivity throws and finish is not reached.
            activity.startActivity(intent);

        } else {
            if (this.url != null && this.url.length() != 0) {
                return;
            }
        }

        this.activity.finish();
    }

    UrlOpenAndFinishListener(final P4PActivity p_activity, final String p_url) {
        super();
        this.activity = p_activity;
        this.url = p_url;
    }
}
