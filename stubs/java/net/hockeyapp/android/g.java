// Stand-in for the HockeyApp SDK's crash-manager listener (shaded as net.hockeyapp.android.g):
// a() = include lite build, b() = include beta build, c() = user description sent with a report.
package net.hockeyapp.android;

public abstract class g
{
	public abstract boolean a();

	public abstract boolean b();

	public abstract String c();
}
