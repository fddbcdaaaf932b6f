// Stand-in for the Google Play in-app billing PaymentManager (billing service not available here):
// it answers unpaid. Products come back without purchases, a purchase fails, no account signs in.
package com.obnomex.paylib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.paylib.AccountListener;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.paylib.Product;
import com.obnomex.paylib.ProductType;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.PurchaseListener;

import java.util.ArrayList;
import java.util.List;

public final class InAppBilling extends PaymentManager {

    public InAppBilling(Context context, String publicKey, boolean testMode) {
        super(context);
    }

    @Override
    public void loadProducts(ProductsListener listener, List<String> skus) {
        List<Product> list = new ArrayList<Product>();
        if (skus != null) {
            for (String sku : skus) {
                list.add(new Product(sku, ProductType.INACTIVE, false));
            }
        }
        listener.onProductsLoaded(list);
    }

    @Override
    public boolean startLogin(AccountListener accountListener, Object customData) {
        if (accountListener != null) {
            accountListener.onSignedInChanged(false);
        }
        return false;
    }

    /**
     * In this stub a purchase fails at once, inside the call, and null is returned. Google Play
     * billing instead opens its purchase screen and reports the outcome later.
     */
    @Override
    public String startPurchase(Activity context, PurchaseListener purchaseListener, Product product, Object customData) {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseResult(product, false, customData);
        }
        return null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void close() {
    }
}
