/*
 * Forwards the "ppdAvailablePages" flags from each PPD broadcast to its PageFlagsListener.
 */
package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PdfPPDService$PPDBroadcastReceiver extends BroadcastReceiver {
    PageFlagsListener listener;

    public PdfPPDService$PPDBroadcastReceiver(PageFlagsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int pageIdx = intent.getIntExtra("ppdNewPageAvailable", -1);
        // Null when the broadcast carries no flags; it is passed on as it is.
        boolean flags[] = intent.getBooleanArrayExtra("ppdAvailablePages");

        // With a null listener the broadcast is dropped.
        if (listener != null) listener.onPageFlagsChanged(flags);

    }

}
