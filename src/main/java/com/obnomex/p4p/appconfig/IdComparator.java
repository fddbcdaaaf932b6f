/*
 * Orders issues by ascending issueId, returning the difference of the two ids.
 */
package com.obnomex.p4p.appconfig;

import java.util.Comparator;

final class IdComparator implements Comparator<Issue> {
	@Override
	public final int compare(Issue document1, Issue document2) {
		return document1.issueId - document2.issueId;
	}
}
