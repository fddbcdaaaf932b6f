/*
 * Groups four items by year and month and checks the flat node list. The list holds the root over
 * all items, then each year newest first, each year followed by its months newest first.
 */
package com.obnomex.util.grouping;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The archive's grouping by year (PRIMARY) and month (SECONDARY), newest first. */
@RunWith(RobolectricTestRunner.class)
public class GroupedListTest {

	static GroupItem item(final int year, final int month, final long time) {
		return new GroupItem() {
			public int getPrimary() { return year; }
			public int getSecondary() { return month; }
			public long getTimestamp() { return time; }
			public int getPriority() { return 0; }
		};
	}

	@Test
	public void groupsByYearThenMonthNewestFirst() {
		GroupedList<GroupItem> list = new GroupedList<GroupItem>(Arrays.asList(
				item(2025, 0, 1), item(2026, 1, 3), item(2026, 0, 2), item(2026, 1, 4)));
		// The later year has two items in month 1 and one in month 0, and the earlier year has one
		// in month 0. So the nodes are root, later year, month 1, month 0, earlier year and its
		// month 0: six in all.
		List nodes = list.getNodes();
		assertEquals(6, nodes.size());
		Group root = (Group) nodes.get(0);
		assertEquals(GroupType.ROOT, root.getKind());
		assertEquals(4, root.getItems().size());
		assertEquals("all", root.formatKey("all"));
		Group y2026 = (Group) nodes.get(1);
		assertEquals(GroupType.PRIMARY, y2026.getKind());
		assertEquals("2026", y2026.formatKey(null));
		assertEquals(3, y2026.getItems().size());
		Group feb = (Group) nodes.get(2);
		assertEquals(GroupType.SECONDARY, feb.getKind());
		assertEquals(1, feb.getSecondKey());
		// Month keys start at 0, so key 1 must format as February.
		assertEquals("February", feb.formatKey(null));
		assertEquals(2, feb.getItems().size());
		assertEquals(0, ((Group) nodes.get(3)).getSecondKey());
		assertEquals(2025, ((Group) nodes.get(4)).getKey());
		assertEquals(GroupType.SECONDARY, ((Group) nodes.get(5)).getKind());
	}
}
