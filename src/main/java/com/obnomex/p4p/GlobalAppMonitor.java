/*
 * Counts app components that start and stop, through broadcasts sent only within this package.
 * start2 must run first, because it stores the application context the constructor needs to
 * register the single receiver. Each start broadcast raises the count. If the active flag is set,
 * the start also clears the flag and triggers a cloud sync when analytics are on. Each stop
 * broadcast lowers the count. Whenever the count is zero or below, a thread waits reportDelayMs
 * and sets the flag again if the count is still zero or below.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obnomex.p4p.cloud.CloudManager;

public class GlobalAppMonitor extends BroadcastReceiver {

	private static final String tag = GlobalAppMonitor.class.getSimpleName();
	private static Context context;
	private static GlobalAppMonitor instance;

	public static int reportDelayMs = 10000;

	protected GlobalAppMonitor() {
		context.registerReceiver(this,
				new IntentFilter(getActionName(context)));
	}

	public static void start2(Context contextPar) {
		if (context == null) {
			context = contextPar.getApplicationContext();
		}

		if (instance == null) {
			instance = new GlobalAppMonitor();
		}
	}

	public static void notifyComponentStart(Context c) {
		Intent intent = createIntent(c);
		intent.putExtra("componentStart", true);
		c.sendBroadcast(intent);
	}

	public static void notifyComponentStop(Context c) {
		Intent intent = createIntent(c);
		intent.putExtra("componentStop", true);
		c.sendBroadcast(intent);
	}

	private static String getActionName(Context c) {
		return c.getPackageName() + ".GlobalAppMonitor";
	}

	private static Intent createIntent(Context c) {
		Intent intent = new Intent(getActionName(c));
		intent.setPackage(c.getPackageName());// make it explicit
		return intent;
	}

	boolean active = true;
	int activeCmpCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getBooleanExtra("componentStart", false)) {
				activeCmpCount++;
				if (active && activeCmpCount > 0) {
					active = false;
					App.getInstance();

					if (AppConfig.analyticsEnabled) {
						if (CloudManager.isReady()) {
							CloudManager.getInstance().sync();
						}
					}

				}
				return;
			} else if (intent.getBooleanExtra("componentStop", false)) {
				activeCmpCount--;
				return;
			}

		} catch (Throwable t) {
			// ignored, the count is still checked below
		} finally {
			// The finally block also runs after the returns above, so every broadcast is logged
			// and checked.
			Log.i(tag, "activeCmpCount: " + activeCmpCount);

			if (activeCmpCount <= 0) {
				new ActivityTimeoutThread().start();
			}
		}
	}

	private class ActivityTimeoutThread extends Thread {

		public void run() {
			try {
				sleep(reportDelayMs);
				// Rechecked after the sleep, so a start that arrived during the delay keeps the
				// flag cleared.
				if (activeCmpCount <= 0 && !active) {
					active = true;
				}
			} catch (Throwable t) {
				// just in case
			}
		}
	}
}
