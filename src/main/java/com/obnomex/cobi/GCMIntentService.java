/*
 * Push service that takes the target activity, default message and app name from the running app.
 * It suppresses pushes while any registered activity is marked active. Activities register and
 * unregister through static methods into a weak map, so entries for collected activities drop out
 * without an explicit remove.
 */
package com.obnomex.cobi;

import android.content.Context;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.WeakHashMap;

public class GCMIntentService extends PushService {

    private static WeakHashMap<CBActivity, Boolean> activeActivities = new WeakHashMap<CBActivity, Boolean>();

    public static void registerActivity(CBActivity activity) {
        activeActivities.put(activity, true);
    }

    public static void unregisterActivity(CBActivity activity) {
        // Keeps the entry with false rather than removing it; isPushDisabled counts only true
        // values.
        activeActivities.put(activity, false);
    }

    @Override
    public final Class<?> getTargetActivity() {
        return App.getInstance().getActivityClass();
    }

    @Override
    protected final String getDefaultMessage() {
        return getString(R.string.push_default_msg_new_issue_available);
    }

    @Override
    public final String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public final boolean isPushDisabled() {
        // True only when at least one still-referenced activity was registered and not
        // unregistered since.
        return activeActivities.size() > 0 && activeActivities.containsValue(true);
    }

}
