/*
 * Login outcome: success false by default; message, code and detail start null.
 */
package com.obnomex.p4p;

public final class LoginResult
{
	public boolean success;
	public String message;
	public String code;
	public String detail;

	public LoginResult()
	{
		this.success = false;
		this.message = null;
		this.code = null;
		this.detail = null;
	}
}
