/*
 * Mutable holder of an id, name, count and dated entries; position defaults to -1.
 */
package com.obnomex.p4p;

import java.util.Vector;

//Books
public final class BookInfo	{

	public int id;
	public int position;	
		public String name;
		public int count;
		public Vector<DatedValue> entries;

		public BookInfo()	{
		this.position = -1;
	}


}
