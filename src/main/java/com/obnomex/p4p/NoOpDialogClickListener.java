/*
 * Click handler with an empty body; the AlertDialog still closes itself when its button is
 * pressed.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final BrowserWebViewClient webViewClient;

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
    }

    NoOpDialogClickListener(final BrowserWebViewClient p_webViewClient) {
        super();
        this.webViewClient = p_webViewClient;
    }
}
