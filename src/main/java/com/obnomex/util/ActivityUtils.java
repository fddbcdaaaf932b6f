/*
 * Reports whether the app's manifest declares the given activity class by asking the package
 * manager for its info; any thrown error counts as not declared.
 */
package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityUtils {
   public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
     boolean activityEnabled = false;
     context = context.getApplicationContext();
     ComponentName componentName = new ComponentName(context, activityClass);
     try {
	      context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
	      activityEnabled = true;
   } catch (Throwable e1) {
	   activityEnabled = false;
   }
  return activityEnabled;     
}
}
