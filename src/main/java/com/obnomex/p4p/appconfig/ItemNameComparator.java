package com.obnomex.p4p.appconfig;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders NamedItem values by name with the default-locale Collator, fetched on every call, so the
 * order follows locale rules rather than raw character codes.
 */
final class ItemNameComparator implements Comparator {
    @Override
    public final int compare(Object aLeft, Object aRight) {
        final NamedItem l = (NamedItem) aLeft;
        final NamedItem r = (NamedItem) aRight;
        Collator collator = java.text.Collator.getInstance();
        return collator.compare(l.getName(), r.getName());
    }
}
