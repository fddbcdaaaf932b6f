/*
 * Holds a page's title, number, date and status; position defaults to -1.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class PageEntry
{
	public String title;
	public int pageNumber;
	public Date date;
	public int status;
	
	public int position;
	
	public PageEntry()
	{
		this.position = -1;
	}
}
