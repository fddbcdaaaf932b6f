/*
 * Holds a token string and a validity flag that starts false.
 */
package com.obnomex.p4p;

public final class Token
{
	public String token;
	public boolean valid;

	public Token()
	{
		this.valid = false;
	}
}
