/*
 * Describes a shelf: an active flag, false by default, a name, url, description and its BookInfo
 * list.
 */
package com.obnomex.p4p;

import java.util.List;

//shelf
public final class ShelfInfo
	{	
		public boolean active;		
		public String name;
		public String url;
		public String description;
		public List<BookInfo> shelves;
		
		public ShelfInfo()
		{
			this.active = false;
			this.name = null;
			this.url = null;
			this.description = null;
			this.shelves = null;
		}
	}
