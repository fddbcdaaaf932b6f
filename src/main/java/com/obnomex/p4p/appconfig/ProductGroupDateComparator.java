/*
 * Orders groups by their latest document's release date, newest first. Groups that are null or
 * have no latest document sort last, and equal dates fall back to collator name order.
 */
package com.obnomex.p4p.appconfig;

import java.util.Comparator;

final class ProductGroupDateComparator implements Comparator {
    @Override
    public final int compare(Object aLeft, Object aRight) {
        final ProductGroup l = (ProductGroup) aLeft;
        final ProductGroup r = (ProductGroup) aRight;

        int cmp = 0;

        if (l == null || l.getLatestDocument() == null)
            cmp = (r == null || r.getLatestDocument() == null) ? 0 : 1;
        else if (r == null || r.getLatestDocument() == null)
            cmp = -1;
        else {
            // Comparing r against l reverses the natural order, so later dates come first.
            cmp = r.getLatestDocument().getReleaseDate().compareTo(
                    l.getLatestDocument().getReleaseDate());
            if (cmp == 0)
                cmp = ProductGroup.NAME_ORDER.compare(l, r);
        }
        return cmp;
    }

}
