/*
 * Static holder for product identifiers and prices, filled in once by the static initializer when
 * the class is first used. pendingProductId starts as null.
 */
package com.obnomex.cobi;

public final class PriceConfig {

    public static boolean debugEnabled = true;

    public static String productIdA;
    public static String productIdB;
    public static String productIdC;
    public static String productIdD;
    public static String productIdE;

    public static String pendingProductId = null;

    /**
     * Adjust event token of the preview button (not set: no token is included).
     */
    public static String previewEventToken;

    /**
     * Prices pair with the product ids by letter; product E has no price field.
     */
    public static int priceA;
    public static int priceB;
    public static int priceC;
    public static int priceD;

    static {
        PriceConfig.productIdA = "obb05k";
        PriceConfig.priceA = 199;

        PriceConfig.productIdB = "zbdpme";
        PriceConfig.priceB = 299;

        PriceConfig.productIdC = "r5rzss";
        PriceConfig.priceC = 799;

        PriceConfig.productIdD = "bs1fqd";
        PriceConfig.priceD = 3399;

        PriceConfig.productIdE = "jwjgoc";
    }
}
