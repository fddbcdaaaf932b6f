/*
 * Builds a sectioned view of GroupItem objects once, in the constructor. Every item goes into a
 * root group, into a PRIMARY group for its getPrimary value and into a SECONDARY group for its
 * (getPrimary, getSecondary) pair, and getNodes returns all these groups in one flat list. Groups
 * keep their place in that list by Group.compareGroup, and items within each group are placed by
 * the comparator that Group.addItem reads from this object. The constructor also records the
 * distinct primary keys and key pairs in descending order.
 */
package com.obnomex.util.grouping;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Generic structure for grouped entries
 * 
 */
public final class GroupedList<T extends GroupItem>
{
	private List nodes;
	/**
	 * This field is package-visible because Group.addItem reads it to place items. It is set
	 * before the root group is created.
	 */
	EntryComparator comparator;
	private List<Integer> sortedKeys;
	private List<OrderPair> pairs;
	
	
	public GroupedList()
	{
		this.nodes = new LinkedList();
		this.comparator = new EntryComparator(false, true);
		this.sortedKeys = new ArrayList();
		this.pairs = new ArrayList();
		
		// The root's key and second key are both Integer.MAX_VALUE, so compareGroup never ranks it
		// after a new group. It therefore stays at index 0, which the root lookup below relies on.
		Group root = new Group(this); // create root node
		this.nodes.add(root);
	}
	
	
	public GroupedList(List<T> items) {
		this();
		
		for (int i=0; i<items.size(); ++i) {
			GroupItem currentItem = (GroupItem)items.get(i);
			
			/* fetch the root group */
			Group target = (Group)(nodes.get(0)); // always insert into the first group
			target.addItem(currentItem);
			
			/* create or fetch first order primary group */
			int primaryPrimary = currentItem.getPrimary();
			target = null;
			
			for (int j=0; j<nodes.size(); ++j)
			{
				Group temp = (Group)(nodes.get(j));
				if ((temp.getKind() == GroupType.PRIMARY) && (temp.getKey() == primaryPrimary) )
				{
					target = temp;
					break;
				}
			}
			
			if (target == null)
			{
				target = new Group(this, primaryPrimary);
				boolean inserted = false;
				
				// A new group goes in before the first node with a smaller key, which keeps keys
				// descending. Example: with nodes [root, P2023, S2023/5], a new key 2024 lands at
				// index 1. A PRIMARY group's second key is Integer.MAX_VALUE, so it comes before
				// its SECONDARY groups.
				for (int k=0; k<nodes.size(); ++k)
				{
					Group temp2 = (Group)(nodes.get(k));
					if (temp2.compareGroup(target) > 0)
					{
						nodes.add(k, target);
						inserted = true;
						break;
					}
				}
				if (!inserted)
				{
					nodes.add(target);
				}
			}
			
			
			target.addItem(currentItem);
			
			
			/* create or fetch second order nested primary secondary group */
			int nestedPrimary = currentItem.getPrimary();
			int nestedSecondary = currentItem.getSecondary();
			target = null;
			
			for (int j2=0; j2<nodes.size(); ++j2)
			{
				Group temp3 = (Group)(nodes.get(j2));
				if ((temp3.getKind() == GroupType.SECONDARY) && (temp3.getKey() == nestedPrimary)
					&& (temp3.getSecondKey() == nestedSecondary) )
				{
					target = temp3;
					break;
				}
			}
			
			if (target == null)
			{
				target = new Group(this, nestedPrimary, nestedSecondary);
				boolean inserted = false;
				
				// The same rule applies here, with the second key breaking ties: a new (2023, 7)
				// group goes in before (2023, 5).
				for (int k2=0; k2<nodes.size(); ++k2)
				{
					Group temp4 = (Group)(nodes.get(k2));
					if (temp4.compareGroup(target) > 0)
					{
						nodes.add(k2, target);
						inserted = true;
						break;
					}
				}
				if (!inserted)
				{
					nodes.add(target);
				}
			}
			
			target.addItem(currentItem);
			
			
			/* record the primary key, keeping the keys in descending order */
			int orderPrimary = currentItem.getPrimary();
			boolean found = false;
			
			// Keeps sortedKeys descending and free of duplicates. Keys 3, 5, 3 give [3], then [5,
			// 3], then no change.
			for (int orderIndex=0; orderIndex<sortedKeys.size(); orderIndex++)
			{
				if (((int)sortedKeys.get(orderIndex)) < orderPrimary)
				{
					sortedKeys.add(orderIndex, orderPrimary);
					found = true;
					break;
				}
				
				if (((int)sortedKeys.get(orderIndex)) == orderPrimary)
				{
					found = true;
					break;
				}
				
			}
			
			if (!found) // not yet found
			{
				sortedKeys.add(orderPrimary);
			}
			
			
			/* create or fetch second order nested - primary secondary pair */
			int orderNestedPrimary = currentItem.getSecondary();
			int orderNestedSecondary = currentItem.getPrimary();
			// OrderPair's constructor swaps its arguments, so the pair ends with primary = the
			// item's primary and secondary = the item's secondary.
			OrderPair orderTarget = new OrderPair(orderNestedPrimary, orderNestedSecondary);
			boolean orderFound = false;
			
			for (int orderIndex2=0; orderIndex2<pairs.size(); ++orderIndex2) {
				// A result below 0 means the stored pair is lower than the new one, so pairs stay
				// in descending order and an equal pair is not added twice.
				int comparisonResult = pairs.get(orderIndex2).compareOrder(orderTarget);
				if (comparisonResult < 0) {
					pairs.add(orderIndex2, orderTarget);
					orderFound = true;
					break;
				}
				else if (comparisonResult == 0) {
					orderFound = true;
					break;
				}
			}
			if (!orderFound) {
				pairs.add(orderTarget);
			}
		}
	}
	
	
	/**
	 * retrieves the list of grouped nodes
	 * @return
	 */
	final public List getNodes()
	{
		// Returns the field itself, so callers see and change the same list this object holds.
		return this.nodes;
	}
	
}
