/*
 * Decides when to ask the user to rate the app and keeps its progress in a private
 * SharedPreferences file. init runs once per process and loads the stored state. onLaunch counts
 * launches of the current version code. onUserInteraction counts interactions and, once every
 * condition holds, posts RateDialogRunnable on the UI thread. The dialog's buttons call back into
 * openMarket, snooze or markRated, which write the outcome so later launches see it. All state
 * lives in static fields and is shared by every activity in the process.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public final class RateAppHelper {
    private static final String MARKET_URI_ADDRESS = "market://details?id=";
    private static final String SHARED_PREF_KEY = "rpspstore";
    private static final String KEY_TIME_TO_ALLOW_MS = "timeToAllowMs";
    private static final String KEY_CONSUMED_VERSION_CODE = "consumedVC";
    private static final String KEY_LAST_PROMPT_VERSION_CODE = "lpvc";
    private static final String KEY_PROMPT_CHECK_IN_TIMES = "pcinvc";
    /**
     * snoozeMs stays 0 until init runs, and RateDialogRunnable then omits its neutral button.
     * allowAfterMs is the wall-clock time in ms after which the dialog may appear; 0 means no
     * wait.
     */
    static long snoozeMs, allowAfterMs = 0L;
    private static boolean enabled = false, shouldPrompt = false, versionConsumed = true;
    private static int interactionThreshold = Integer.MAX_VALUE, minLaunches = 0;
    private static int interactionCount = 0, launchCount = 0;

    /**
     * Only the first call has effect, because enabled is then true. The threshold, snooze and
     * launch minimum are set here to 5 interactions, 10 days and 1 launch.
     */
    public static void init(Activity activity, int interactions, long snoozeTimeInMs) {
        if (!enabled) {
            interactionThreshold = 5;
            snoozeMs = TimeUnit.DAYS.toMillis(10);
            minLaunches = 1;

            int currentVersionCode = getVersionCode(activity);
            int lastConsumed = getPrefInt(activity, KEY_CONSUMED_VERSION_CODE, -1);
            int lastPrompted = getPrefInt(activity, KEY_LAST_PROMPT_VERSION_CODE, -1);
            launchCount = getPrefInt(activity, KEY_PROMPT_CHECK_IN_TIMES, 0);
            versionConsumed = currentVersionCode == lastConsumed;
            // With minLaunches at 1, prompting is allowed only if onLaunch already recorded this
            // version code. Example: on the first start of version 7, lpvc reads as -1, so
            // shouldPrompt is false and the stored launch count is reset to 0.
            shouldPrompt = currentVersionCode == lastPrompted || minLaunches == 0;

            if (!shouldPrompt) {
                putPrefInt(activity, KEY_PROMPT_CHECK_IN_TIMES, 0);
            }

            SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
            allowAfterMs = preferences.getLong(KEY_TIME_TO_ALLOW_MS, 0);
            enabled = true;
        }
    }

    /**
     * Records the current version code as prompted and increments the stored launch count.
     * Continuing the example, launchCount becomes 1, which meets minLaunches.
     */
    public static void onLaunch(Activity activity) {
        if (enabled) {
            putPrefInt(activity, KEY_LAST_PROMPT_VERSION_CODE, getVersionCode(activity));
            shouldPrompt = true;
            launchCount = getPrefInt(activity, KEY_PROMPT_CHECK_IN_TIMES, 0);
            launchCount++;
            putPrefInt(activity, KEY_PROMPT_CHECK_IN_TIMES, launchCount);
        }
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {

        }
        // Returns 0 if the package lookup throws.
        return 0;
    }

    public static void onUserInteraction(Activity activity) {
        // Example: with version 7 not yet rated and one launch counted, the fifth interaction
        // reaches the threshold, and the dialog is posted unless a snooze is still running.
        if (enabled && !versionConsumed && shouldPrompt && launchCount >= minLaunches) {
            interactionCount++;
            Log.i("rate", "onUserInteractionCount=" + interactionCount);
            if (interactionCount >= interactionThreshold) {
                if (System.currentTimeMillis() > allowAfterMs) {
                    activity.runOnUiThread(new RateDialogRunnable(activity));
                }
            }
        }
    }

    private static void putPrefInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the value is stored before the call returns.
        editor.commit();
    }

    private static int getPrefInt(Context context, String key, int value) {
        return context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).getInt(key, value);
    }

    private static void putPrefLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    // Open the store page of this app and mark the version as rated
    static void openMarket(Activity activity) {
        try {
            // markRated runs only if startActivity does not throw. If no activity handles the
            // market URI, nothing is recorded and the error is dropped.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(MARKET_URI_ADDRESS + activity.getPackageName())));
            markRated(activity);
        } catch (Throwable t) {
        }
    }

    // Postpone the prompt by the snooze time
    static void snooze(Activity activity) {
        // Example: with the 10-day snooze, allowAfterMs becomes now plus 864,000,000 ms.
        allowAfterMs = System.currentTimeMillis() + snoozeMs;
        putPrefLong(activity, KEY_TIME_TO_ALLOW_MS, allowAfterMs);
    }

    /**
     * Sets versionConsumed so that onUserInteraction stops prompting for this version. It stores
     * the version code so the next init sees it, and clears the allow time to 0.
     */
    static void markRated(Activity activity) {
        versionConsumed = true;
        putPrefInt(activity, KEY_CONSUMED_VERSION_CODE, getVersionCode(activity));
        putPrefLong(activity, KEY_TIME_TO_ALLOW_MS, 0);
    }
}
