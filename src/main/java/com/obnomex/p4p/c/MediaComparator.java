/*
 * Orders Media by area, width times height, so smaller media sort first.
 */
package com.obnomex.p4p.c;

import java.util.Comparator;

final class MediaComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2)
	{
		final Media m1 = (Media) o1;
		final Media m2 = (Media) o2;
		
		return m1.width * m1.height - m2.width * m2.height;
	}
}
