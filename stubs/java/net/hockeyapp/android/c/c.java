// Stand-in for the HockeyApp SDK's feedback message (shaded as net.hockeyapp.android.c.c):
// a() = text, b() = creation time ("yyyy-MM-dd'T'HH:mm:ss'Z'"), c() = author name.
package net.hockeyapp.android.c;

public class c
{
	private String text, createdAt, name;

	public c(String text, String createdAt, String name)
	{
		this.text = text;
		this.createdAt = createdAt;
		this.name = name;
	}

	public String a()
	{
		return text;
	}

	public String b()
	{
		return createdAt;
	}

	public String c()
	{
		return name;
	}
}
