// Stand-in for the GCM client library's GCMRegistrar (Google Cloud Messaging, not available here):
// device check, the stored registration id, and register(), which hands a new registration id to
// the app's <package>.GCMIntentService as the GCM service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Device check (checkDevice): GCM needs API level 8 and the Google services framework.
     */
    public static void a(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
        } catch (Exception e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    /**
     * The stored registration id, or "" when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Asks for a registration id for the senders; it arrives at the app's GCMIntentService as a
     * REGISTRATION intent.
     */
    public static void register(Context context, String... senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            senders.append(senders.length() == 0 ? "" : ",").append(id);
        }
        // Unlike the GCM library, which asks the GCM service, this makes the id up locally.
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID,
                senders + ":" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
