/*
 * Generic outcome wrapper: success starts true, with an optional message and data.
 */
package com.obnomex.p4p;

public final class Result<T>
{
	public boolean success;
	public String message;
	public T data;

	public Result()
	{
		this.success = true;
	}
}
