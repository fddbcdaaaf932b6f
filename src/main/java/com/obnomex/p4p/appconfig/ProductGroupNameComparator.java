package com.obnomex.p4p.appconfig;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders groups by name using the default-locale Collator, fetched on each call.
 * ProductGroup.NAME_ORDER and the tie-breaks of the other group comparators rely on it.
 */
final class ProductGroupNameComparator implements Comparator {
    @Override
    public final int compare(Object aLeft, Object aRight) {
        final ProductGroup l = (ProductGroup) aLeft;
        final ProductGroup r = (ProductGroup) aRight;
        Collator collator = java.text.Collator.getInstance();
        return collator.compare(l.getName(), r.getName());
    }
}
