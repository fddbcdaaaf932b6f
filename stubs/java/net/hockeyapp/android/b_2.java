// Stand-in for the HockeyApp SDK's crash manager registration (shaded as net.hockeyapp.android.b_2).
// There is no crash-report service here: registration only keeps the app id and listener.
package net.hockeyapp.android;

import android.app.Activity;

public final class b_2
{
	private static String appId;
	private static g listener;

	/**
	 * Only stores these; the SDK also sends any saved crash reports.
	 */
	public static void a(Activity activity, String id, g crashListener)
	{
		appId = id;
		listener = crashListener;
	}
}
