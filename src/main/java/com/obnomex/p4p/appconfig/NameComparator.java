/*
 * Orders issues alphabetically by publication name, resolving each publication through
 * getPublication's lazy lookup.
 */
package com.obnomex.p4p.appconfig;

import java.util.Comparator;

final class NameComparator implements Comparator<Issue> {
	@Override
	public final int compare(Issue document1, Issue document2) {
		return document1.getPublication().getName().compareTo(document2.getPublication().getName());
	}
}
