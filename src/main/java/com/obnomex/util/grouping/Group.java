package com.obnomex.util.grouping;

import android.text.format.DateUtils;

import java.util.LinkedList;
import java.util.List;

/** The <code>Group</code> is an structure to define a kind of section within a list.
 * 
 */
public final class Group implements Comparable
{
	/**
	 * Supplies the comparator used to order this group's items.
	 */
	final GroupedList owner;
	protected GroupType kind;
	protected List items;
	protected int key;
	protected int secondKey;
	
	public Group(GroupedList owner)
	{
		this.owner = owner;
		this.items = new LinkedList();
		this.key = Integer.MAX_VALUE;
		this.secondKey = Integer.MAX_VALUE;
		this.kind = GroupType.ROOT;
	}
	
	
	public Group(GroupedList owner, int key)
	{
		this.owner = owner;
		this.items = new LinkedList();
		this.key = Integer.MAX_VALUE;
		this.secondKey = Integer.MAX_VALUE;
		this.kind = GroupType.PRIMARY;
		this.key = key;
	}
	
	public Group(GroupedList owner, int key, int nestedKey)
	{
		this.owner = owner;
		this.items = new LinkedList();
		this.key = Integer.MAX_VALUE;
		this.secondKey = Integer.MAX_VALUE;
		this.kind = GroupType.SECONDARY;
		this.key = key;
		this.secondKey = nestedKey;
	}
	
	/** Retrieves the first key or hash value of this group.
	 * @return an integral representation of the key or {@link Integer#MAX_VALUE} if no key exists
	 */
	final public int getKey()
	{
		return this.key;
	}
	
	
	
	/** Gets the string representation of the group header that separates the groups.
	 * @param locale the value returned for a root group
	 * @return the key for a primary group, the month name for a secondary group, otherwise the given value
	 */
	final public String formatKey(String locale)
	{
		String repr = locale; // returned unchanged for a root group
		switch (this.kind)
		{
		case PRIMARY:
			repr = Integer.toString(this.key);
			break;
		case SECONDARY:
			// The secondary key is used as a month index for DateUtils.getMonthString, which
			// expects a Calendar month value (0 for January).
			repr = DateUtils.getMonthString(this.secondKey, DateUtils.LENGTH_LONG);
			break;
		case ROOT:
		default:
		}
		
		return repr;
	}
	
	
	/**
	 * @param toAdd the GroupItem to be added for assignment
	 * Inserts the item in the order given by the owner's comparator
	 */
	final protected void addItem(GroupItem toAdd)
	{
		boolean inserted = false;
		for (int i=0; i<this.items.size(); ++i)
		{
			// Inserted before the first item that sorts after it, so items with equal order keep
			// their insertion order.
			if (this.owner.comparator.compareItems((GroupItem)this.items.get(i), toAdd) > 0)
			{
				this.items.add(i, toAdd);
				inserted = true;
				break;
			}
		}
		
		if (!inserted) {
			this.items.add(toAdd);
		}
	}
	
	
	/** Gets the second-level key or hash value of this group.
	 * @return an integral representation of the key or {@link Integer#MAX_VALUE} if no second-level key exists
	 */
	final public int getSecondKey()
	{
		return this.secondKey;
	}
	
	/**
	 * @return The items assigned to this Group instance
	 */
	final public List getItems()
	{
		return this.items;
	}
	
	
	final public int compareGroup(Group other)
	{
		// Higher keys sort first, i.e. a negative result means this group comes before the other.
		if (this.key > other.key)
		{
			return -1;
		}
		
		if (this.key < other.key)
		{
			return 1;
		}
		
		if (this.secondKey > other.secondKey)
		{
			return -1;
		}
		
		if (this.secondKey < other.secondKey)
		{
			return 1;
		}

		return 0;
	}
	
	
	@Override
	final public int compareTo(Object obj)
	{
		return this.compareGroup((Group)obj);
	}
	
	/** Retrieves the information whether this is the root group, a primary key or a secondary key based group.
	 * @return the {@link GroupType} of this group
	 */
	final public GroupType getKind()
	{
		return this.kind;
	}
	
	
	/**
	 * hashCode is not overridden, so equal groups may hash differently.
	 */
	@Override
	final public boolean equals(Object object)
	{
		boolean equals = false;
		if (object instanceof Group)
		{
			Group that = (Group)object;
			equals = (this.kind == that.kind) && (this.key == that.key) && (this.secondKey == that.secondKey);
		}
		return equals;
	}
}
