/*
 * Subscription record with ids, plan data and dates; the trial flag starts false.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class Subscription
{
	public int id;
	public int version;
	public String type;
	public String plan;
	public String code;
	public Date startDate;
	public Date endDate;
	public Date renewDate;
	public int status;
	public boolean trial;
	public boolean deleted;

	public Subscription()
	{
		this.trial = false;
	}
	
	/**
	 * True when type equals either configured active type, case-sensitively; type must be
	 * non-null.
	 */
	public final boolean isActive()
	{
		return (type.equals(AppConfig.instance.activeTypePrimary) || type.equals(AppConfig.instance.activeTypeSecondary));
	}
}
