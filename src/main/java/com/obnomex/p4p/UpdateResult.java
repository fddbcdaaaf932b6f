/*
 * Update outcome: success false by default; message, code and detail start null.
 */
package com.obnomex.p4p;

public final class UpdateResult
{
	public boolean success;
	public String message;
	public String code;
	public String detail;

	public UpdateResult()
	{
		this.success = false;
		this.message = null;
		this.code = null;
		this.detail = null;
	}
}
