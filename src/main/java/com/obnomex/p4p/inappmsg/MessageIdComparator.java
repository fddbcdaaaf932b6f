/*
 * Orders messages by id from highest to lowest: comparing ids 3 and 8 gives 8 - 3 = 5, which
 * places 8 first.
 */
package com.obnomex.p4p.inappmsg;

import java.util.Comparator;

final class MessageIdComparator implements Comparator
{
	@Override
	public final int compare(Object o1, Object o2)
	{
		InappMessage n1, n2;
		
		n1 = (InappMessage)o1;
		n2 = (InappMessage)o2;
		
		return n2.getId().intValue() - n1.getId().intValue();
	}
}
