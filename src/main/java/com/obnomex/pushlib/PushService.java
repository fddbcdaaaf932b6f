/*
 * Receives push messages through the GCM base intent service, shows each one as a notification,
 * and registers the app for push. register checks the sender id, API level and an installed
 * package. It then either asks GCM for a registration id or, when one is already stored, hands
 * that id to the PushRegistrar singleton, which sends it to the push server on a background
 * thread. Subclasses supply the target activity, the app name and the disable switch. Every
 * notification uses one shared id, so a new message replaces the one shown and clearNotification
 * removes it.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.obnomex.cobispiele.R;
import com.obnomex.p4p.AppConfig;

import org.json.JSONObject;

/**
 * Eine Service zum Empfangen von Push-Nachrichten
 */
public abstract class PushService extends GCMBaseIntentService {

	/**
	 * Shared id for every push notification; onMessage posts with it and clearNotification cancels
	 * with it, so both must keep using this one field.
	 */
	private static int notificationId = 124;

	/**
	 * Konstruktor
	 */
	public PushService() {
		super(AppConfig.instance.gcmSenderId);
	}

	/**
	 * Registriere diese Anwendung für Push-Nachrichten bzw. Empfange dies von GCM, dass die
	 * App bereits registriert ist.
	 */
	public static void register(Context context) {
		// No sender id configured means push stays off and nothing is registered.
		if (AppConfig.instance.gcmSenderId == null) {
			return;
		}

		int senderIdLength = AppConfig.instance.gcmSenderId.length();
		// Any failure is swallowed here, including the UnsupportedOperationException thrown below
		// for an old device or a missing package, so register never throws to its caller.
		try {
			if (senderIdLength > 0) {
				int apiVersion = Build.VERSION.SDK_INT;
				if (apiVersion < 8) {
					// FroYo required
					throw new UnsupportedOperationException(
							"Device must be at least API Level 8 (instead of " + apiVersion + ")");
				}

				PackageManager pm = context.getPackageManager();
				try {
					pm.getPackageInfo("com.google.android.gsf", 0);
				} catch (PackageManager.NameNotFoundException e) {
					throw new UnsupportedOperationException(
							"Device does not have package com.google.android.gsf");
				}

				GCMRegistrar.a(context);
				String registration = GCMRegistrar.getRegistrationId(context);
				// An empty id means none is stored yet, so a new registration is started;
				// otherwise the stored id is sent to the push server again.
				if (registration.equals("")) {
					GCMRegistrar.register(context, AppConfig.instance.gcmSenderId);
				} else {
					PushRegistrar pushRegistrar = PushRegistrar.getInstance();
					if (pushRegistrar != null) {
						pushRegistrar.registerToken(registration);
					}
				}
			}
		} catch (Throwable t) {

		}

	}

	/**
	 * Gibt den TargetActivity für diese Push-Nachrichten an
	 */
	public abstract Class<?> getTargetActivity();

	/**
	 * Gibt den Namen der App zurück.
	 */
	public abstract String getAppName(Context context);

	@Override
	protected final void onMessage(Context context, Intent intent) {
		// The text comes from the message extra, then from getDefaultMessage, and only when both
		// are missing from the alert field of the JSON in the apps extra; a missing or unparsable
		// apps extra leaves msg null and nothing is shown.
		String msg = intent.getStringExtra("message");
		if (msg == null || msg.length() == 0) {
			msg = getDefaultMessage();
		}
		if (msg == null) {
			String appsStr = intent.getStringExtra("apps");
			try {
				JSONObject appsJson = new JSONObject(appsStr);
				msg = appsJson.optString("alert");
				appsJson.optInt("content-available", 0);
			} catch (Throwable t) {

			}
		}

		if (!isPushDisabled() && msg != null) {
			try {
				String appName = this.getAppName(context);
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				String tickerText = msg;
				// Example: app name "News" and message "Hi" give the ticker "News: Hi"; without a
				// name the ticker is just the message.
				if (appName != null) {
					tickerText = appName + ": " + msg;
				}

				int icon = R.drawable.icon;
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);
				Intent notificationIntent = new Intent(context, this.getTargetActivity());
				// All extras of the push intent are copied, so the target activity can read the
				// message fields when the notification is tapped.
				notificationIntent.putExtras(intent);

				// FLAG_UPDATE_CURRENT makes a later message replace the extras in the pending
				// intent instead of keeping those of the first message.
				PendingIntent intent2 = PendingIntent.getActivity(context, -1, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.when = System.currentTimeMillis();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.setLatestEventInfo(context, appName, msg, intent2);
				notificationManager.notify(notificationId, notification);
			} catch (Exception e) {
				Log.e("GCMBaseIntentService", "Error showing push notification!", e);
			}
		}
	}

	/**
	 * Meldet die von GCM erhaltene Registrierungs-ID beim Push-Server an.
	 */
	@Override
	protected final void a(String registrationId) {
		// A null singleton means PushRegistrar.start has not run, and the new id is dropped.
		PushRegistrar pushRegistrar = PushRegistrar.getInstance();
		if (pushRegistrar != null) {
			pushRegistrar.registerToken(registrationId);
		}
	}

	/**
	 * Gibt an, ob Push-Nachrichten generell deaktiviert sind.
	 */
	public abstract boolean isPushDisabled();

	/**
	 * Subclasses may return a fallback text for an empty message extra; null makes onMessage read
	 * the apps JSON instead.
	 */
	protected String getDefaultMessage() {
		return null;
	}

	/**
	 * Entfernt die angezeigte Push-Notification
	 */
	public static void clearNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

}
