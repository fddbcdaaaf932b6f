package com.obnomex.p4p.appconfig;

import java.util.Comparator;

/**
 * Holds a collator-based name ordering for NamedItem values in a private field.
 */
public final class ItemComparators {
    private static Comparator<NamedItem> NAME_ORDER = new ItemNameComparator();
}
