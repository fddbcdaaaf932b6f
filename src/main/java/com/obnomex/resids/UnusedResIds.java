/*
 * Declares a final class that has no members at all.
 */
package com.obnomex.resids;

public final class UnusedResIds {
	
}
