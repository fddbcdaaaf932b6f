/*
 * Callback reporting the purchased product, whether it succeeded, and the custom data passed
 * along.
 */
package com.obnomex.paylib;

public interface PurchaseListener {
    void onPurchaseResult(Product product, boolean success, Object customData);
}
