package com.obnomex.p4p.appconfig;

import java.util.Comparator;

/**
 * Orders groups by ascending order value, taken as the difference of the two values, and breaks
 * ties with collator name order.
 */
final class ProductGroupIdComparator implements Comparator {
    @Override
    public final int compare(Object aLeft, Object aRight) {
        final ProductGroup l = (ProductGroup) aLeft;
        final ProductGroup r = (ProductGroup) aRight;

        int cmp = l.getOrder() - r.getOrder();
        if (cmp == 0)
            cmp = ProductGroup.NAME_ORDER.compare(l, r);

        return cmp;
    }
}
