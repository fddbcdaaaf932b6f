package com.obnomex.p4p.appconfig;

/**
 * Builds a static int table, sized to the number of PeriodType values, that maps each listed
 * PeriodType constant to a number from 1 to 8.
 */
final class ProductTypeOrdinals {
    /* synthetic field */
    static final int[] ORDINALS;

    static {
        // Each slot sits at the constant's value minus one. Every store is wrapped on its own, so
        // a NoSuchFieldError for one constant leaves the other entries filled; unlisted slots stay
        // 0.
        ORDINALS = new int[PeriodType.values().length];
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.SINGLE - 1] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.SUBSCRIPTION
                    - 1] = 2;
        } catch (NoSuchFieldError ex1) {
        }
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.TRIAL - 1] = 3;
        } catch (NoSuchFieldError ex2) {
        }
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.WEEK - 1] = 4;
        } catch (NoSuchFieldError ex3) {
        }
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.MONTH
                    - 1] = 5;
        } catch (NoSuchFieldError ex4) {
        }
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.QUARTER
                    - 1] = 6;
        } catch (NoSuchFieldError ex5) {
        }
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.HALF_YEAR
                    - 1] = 7;
        } catch (NoSuchFieldError ex6) {
        }
        try {
            ProductTypeOrdinals.ORDINALS[PeriodType.YEAR
                    - 1] = 8;
        } catch (NoSuchFieldError ex7) {
        }
    }
}
