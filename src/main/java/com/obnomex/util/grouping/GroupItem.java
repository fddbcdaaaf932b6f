package com.obnomex.util.grouping;

/**
 * Interface for methods to be implemented in model classes for objects to be assigned to groups
 * 
 */

public interface GroupItem
{
	/**
	 * Used as the PRIMARY group key.
	 */
	int getPrimary();
	/**
	 * Used as the SECONDARY group key and formatted as a month index.
	 */
	int getSecondary();
	
	long getTimestamp();
	int getPriority();
}
