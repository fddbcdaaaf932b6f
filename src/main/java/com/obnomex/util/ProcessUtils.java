/*
 * Finds the running-process entry whose pid equals this process's own, returning null when none
 * matches or when any step throws, such as iterating a null process list.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ProcessUtils {
    public static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context context) {		
        ActivityManager.RunningAppProcessInfo objPI = null;
        try {        
	        int pid = android.os.Process.myPid();	        
	        // The lookup goes through ActivityManager's list of running app processes.
	        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> ltAPI = am.getRunningAppProcesses();		        
	        for(ActivityManager.RunningAppProcessInfo pi:ltAPI)
	        {
		        if(pi.pid==pid)
		        {
			        objPI = pi;
			        break;
		        }
	        }				        
        } catch (Throwable e1) {}
        return objPI;
    }    
}
