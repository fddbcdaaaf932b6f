/*
 * Minimal outcome: a success flag, false unless set, plus a message.
 */
package com.obnomex.p4p;

public final class StatusMessage
{
	public boolean success;
	public String message;
}
