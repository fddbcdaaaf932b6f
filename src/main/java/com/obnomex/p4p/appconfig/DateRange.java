package com.obnomex.p4p.appconfig;

import java.util.Date;

/**
 * Immutable holder of a start date, an end date and a day count, all set once at construction.
 */
public final class DateRange {
    public final Date start;
    public final Date end;

    public final int days;

    protected DateRange(final Date start, final Date end, final int days) {
        this.start = start;
        this.end = end;
        this.days = days;
    }

}
