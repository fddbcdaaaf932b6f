package com.obnomex.p4p.appconfig;

/**
 * Bundles a product, its document and an optional paylib product for a purchase. When the paylib
 * product is present, title, price, amount and currency come from it. Otherwise title and price
 * come from the strings given to the second constructor, and amount and currency are null.
 */
public final class PurchaseDetails {
    public Product product;
    public Issue document;
    public com.obnomex.paylib.Product paylibPurchase;

    //used when no store product is given
    private String title, price;

    public PurchaseDetails(final Product product, final Issue document, final com.obnomex.paylib.Product paylibPurchase ) {
        this.product = product;
        this.document = document;
        this.paylibPurchase = paylibPurchase;
    }

    public PurchaseDetails(final Product product, final Issue document, final String title, final String price ) {
        this.product = product;
        this.document = document;
        this.paylibPurchase = null;
        this.title = title;
        this.price = price;
    }

    public final String getTitle(){
        return paylibPurchase!=null?paylibPurchase.getTitle():this.title;
    }
    public final String getPrice(){
        return paylibPurchase!=null?paylibPurchase.getSku():this.price;
    }

    public final String getAmount(){
        // The paylib price double is turned into text with Double.toString, so 4.99 gives "4.99".
        return paylibPurchase!=null?Double.toString(paylibPurchase.getPrice()):null;
    }
    public final String getCurrency(){
        return paylibPurchase!=null?paylibPurchase.getCurrency():null;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
