/*
 * Orders issues newest release date first, by comparing the second issue's date with the first's.
 */
package com.obnomex.p4p.appconfig;

import java.util.Comparator;

final class MediaDateComparator implements Comparator<Issue> {

	@Override
	public final int compare(Issue paramT1, Issue paramT2) {
		return paramT2.getReleaseDate().compareTo(paramT1.getReleaseDate());
	}
}
