// Stand-in for the GCM client library's GCMBaseIntentService (Google Cloud Messaging, not
// available here): the intent service that receives the registration id and the pushed messages
// and hands them to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    /**
     * A pushed message arrived.
     */
    protected abstract void onMessage(android.content.Context context, Intent intent);

    /**
     * The device was registered with the given registration id (onRegistered).
     */
    protected abstract void a(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Unlike the GCM library, registration errors and unregistrations reach no callback here.
        if (ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                a(regId);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        }
    }
}
