package com.obnomex.p4p.appconfig;

import java.util.Comparator;

/**
 * Orders one-time purchases by date, earliest first, returning 0 for equal dates; both arguments
 * are cast to OneTimePurchase.
 */
final class PurchaseDateAscComparator implements Comparator {
    @Override
    public final int compare(Object aLeft, Object aRight) {
        final OneTimePurchase l = (OneTimePurchase) aLeft;
        final OneTimePurchase r = (OneTimePurchase) aRight;
        return l.getDate().before(r.getDate()) ? -1 : l.getDate().after(
                r.getDate()) ? 1 : 0;
    }
}
