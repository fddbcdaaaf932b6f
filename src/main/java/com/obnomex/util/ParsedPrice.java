/*
 * Mutable parse result; currencyCode stays "---" when no table row matches.
 */
package com.obnomex.util;

public final class ParsedPrice {
	public double amount = 0.0;
	public String currencyCode = "---";	
	public String currencySymbol;
}
