/*
 * Holds one purchasable item: ids, state, texts, price data and receipt. setPriceInfo parses a
 * store price text and falls back to a currency code and a micro-amount when parsing fails or
 * yields "---". Uid lookups consult the package-wide AccountProvider, which PaymentManager resets
 * to null when it creates a manager. setActive switches only between ACTIVE and INACTIVE and
 * leaves other states as they are.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyParser;
import com.obnomex.util.ParsedPrice;

public final class Product {
    /**
     * Shared by all products in the package; null means ids come only from each product's own
     * fields.
     */
    static AccountProvider accountProvider = null;

    protected String uid;
    protected String resolvedUid;
    protected int state;

    protected String title;
    protected String subtitle;
    protected String description;

    protected String sku = "--";
    protected boolean pending = false;
    protected String displayPrice;
    protected String currency;
    protected String receipt;
    protected double price;
    protected String customData;

    public Product(String uid, int state, boolean pending) {
        this.uid = uid;
        this.state = state;
    }

    public final String getUid() {
        String result;
        // With no uid, a provider's token is stored as uid, so later calls return that token.
        if (uid == null) {
            if (accountProvider != null) {
                uid = accountProvider.getToken();
            }
            // the freshly fetched token is not returned by this call
            result = resolvedUid;
        } else {
            result = uid;
        }
        return result;
    }

    public final void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public final void setPriceInfo(String priceText, String cur, String priceAmountMicros) {
        // The price text is kept in sku, so getSku returns it after this call.
        this.sku = priceText;
        ParsedPrice strPrice = CurrencyParser.parse(sku);
        if (strPrice != null) {
            price = strPrice.amount;
            displayPrice = strPrice.currencySymbol;
            this.currency = strPrice.currencyCode;
        }
        // Fallback when parsing failed or gave the code "---": the passed code becomes both
        // currency and display text, and the price comes from micros, so "1990000" gives 1.99.
        if (strPrice == null || currency.equals("---")) {
            this.currency = cur;
            this.displayPrice = cur;

            try {
                price = (double) (Double.parseDouble(priceAmountMicros) / 1000000.0f);
            } catch (Throwable ex) {
                price = 0;
            }
        }
    }

    public final void setActive(boolean active) {
        if (active) {
            if (state == ProductType.INACTIVE) {
                state = ProductType.ACTIVE;
            }
        } else {
            if (state == ProductType.ACTIVE) {
                state = ProductType.INACTIVE;
            }
        }
    }

    public final String resolveUid() {
        // The first provider answer is cached in resolvedUid. Without a provider, the product's
        // own uid is returned and nothing is cached. A null answer from the provider means it is
        // asked again next time.
        if (resolvedUid == null) {
            if (accountProvider != null) {
                resolvedUid = accountProvider.getUid();
            } else {
                return uid;
            }
            return resolvedUid;
        } else {
            return resolvedUid;
        }
    }

    public final void setCustomData(String customData) {
        this.customData = customData;
    }


    public final void setId(String uid) {
        this.uid = uid;
    }

    public final String getCurrency() {
        return currency;
    }

    public final String getSku() {
        return sku;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final int getState() {
        return state;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getTitle() {
        return title;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final double getPrice() {
        return price;
    }

    public final String getDisplayPrice() {
        return displayPrice;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getDescription() {
        return description;
    }
}
