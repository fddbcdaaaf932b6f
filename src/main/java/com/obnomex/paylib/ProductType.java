package com.obnomex.paylib;

/**
 * States of a store product (Product.state): bought and running, or not.
 */
public final class ProductType {
    /**
     * 0 is an int field's default, so an unset state reads as inactive.
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;

    private ProductType() {
    }
}
