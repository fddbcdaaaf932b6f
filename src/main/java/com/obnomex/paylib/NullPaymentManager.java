/*
 * Payment manager installed by initNoOp that does nothing. Loading products never calls the
 * listener, login returns false, purchase returns null and close does nothing. Callers still get a
 * shared instance without any billing backend.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import java.util.List;

final class NullPaymentManager extends PaymentManager {

    protected NullPaymentManager(Context context) {
        super(context);
    }

    @Override
    public final void loadProducts(ProductsListener listener, List<String> skus) {

    }

    @Override
    public final boolean startLogin(AccountListener listener, Object data) {
        return false;
    }

    @Override
    public final void close() {

    }


    @Override
    public final String startPurchase(Activity context, PurchaseListener purchaseListener, Product product, Object customData) {
        return null;
    }
}
