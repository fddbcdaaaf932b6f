package com.obnomex.util.grouping;

/**
 * Kind of a {@link Group}: the root holds every item, PRIMARY groups share a primary key (a year),
 * SECONDARY groups a primary and a secondary key (a month).
 */
public enum GroupType {
	/**
	 * Code may depend on the declared order, so new kinds go at the end.
	 */
	ROOT, PRIMARY, SECONDARY, HIGHLIGHTED
}
