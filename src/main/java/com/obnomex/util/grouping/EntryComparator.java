/*
 * Orders GroupItem objects by timestamp and breaks ties by priority. GroupedList holds one
 * instance, and Group.addItem uses it to place each new item into a group's list.
 */
package com.obnomex.util.grouping;

import java.util.Comparator;

/**
 * Default comparison of Entries for ordering
 * 
 */
public final class EntryComparator implements Comparator
{
	private boolean descending;
	private boolean ascendingPriority;
	
	public EntryComparator(boolean descending, boolean ascending)
	{
		this.descending = false;
		this.ascendingPriority = true;
	}
	
	
	/**
	 * When descending is set, a larger first timestamp returns 1, so older items sort first;
	 * otherwise a smaller first timestamp returns 1, so newer items sort first. Example with
	 * descending false: timestamps 100 and 200 give 1, so the item at 200 goes ahead. On equal
	 * timestamps, ascendingPriority puts the lower priority first.
	 */
	final public int compareItems(GroupItem first, GroupItem second)
	{
		if (this.descending)
		{
			if (first.getTimestamp() > second.getTimestamp())
			{
				return 1;
			} else if (first.getTimestamp() == second.getTimestamp())
			{
				if (this.ascendingPriority)
				{
					if (first.getPriority() < second.getPriority()) {
						return -1;
					}
					else if (first.getPriority() > second.getPriority()) {
						return 1;
					}
				}
				else
				{
					if (first.getPriority() > second.getPriority()) {
						return -1;
					}
					else if (first.getPriority() < second.getPriority()) {
						return 1;
					}
				}
				
				return 0; // neither was first nor was second
				
			} else {
				return -1;
			}
		}
		else
		{
			if (first.getTimestamp() < second.getTimestamp())
			{
				return 1;
			} else if (first.getTimestamp() == second.getTimestamp())
			{
				if (this.ascendingPriority)
				{
					if (first.getPriority() < second.getPriority()) {
						return -1;
					}
					else if (first.getPriority() > second.getPriority()) {
						return 1;
					}
					else {
						return 0; // neither was first nor was second
					}
				}
				else
				{
					if (first.getPriority() > second.getPriority()) {
						return -1;
					}
					else if (first.getPriority() < second.getPriority()) {
						return 1;
					}
					else {
						return 0; // neither was first nor was second
					}
				}
				
				
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * The raw Comparator receives Objects, so both arguments are cast to GroupItem, and any other
	 * type throws ClassCastException.
	 */
	@Override
	final public int compare(Object obj1, Object obj2)
	{
		return this.compareItems((GroupItem)obj1, (GroupItem)obj2);
	}
}
