/*
 * Holds seven text values, each converted to String when constructed and final afterward.
 */
package com.obnomex.p4p.appconfig;

public final class ProductDetails {
    public final String name;
    public final String title;
    public final String subtitle;
    public final String price;
    public final String currency;
    public final String note;
    public final String sku;

    public ProductDetails(CharSequence name, CharSequence title, CharSequence subtitle, CharSequence price,
			CharSequence currency, CharSequence note, CharSequence sku) {
        // Copying to String means later changes to a mutable CharSequence aren't seen; a null
        // argument throws NullPointerException.
        this.name = name.toString();
        this.title = title.toString();
        this.subtitle = subtitle.toString();
        this.price = price.toString();
        this.currency = currency.toString();
        this.note = note.toString();
        this.sku = sku.toString();
    }
}
