package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Holds the fields shared by store purchases and converts the transaction details to and from one
 * JSON string. Subclasses write their own binary form through write and store the transaction part
 * as the string from toJsonString. parseTransactionJson reads such a string back into the same
 * fields.
 */
public abstract class StorePurchase {

    protected int dbId;
    protected String productId;
    protected Date date;
    /**
     * Set by markConsumed, or by a subclass when a result is applied.
     */
    protected boolean consumed = false;
    protected String transactionId;


    protected String gpToken, originalProductId;
    protected String priceAmount, priceCurrency;

    protected abstract void write(final DataOutput anOut) throws IOException;

    protected final void parseTransactionJson(final String json) {
        try {
            JSONObject j = new JSONObject(json);
            transactionId = j.optString("transactionId", "");
            // Missing keys read as null here, except transactionId, which defaults to an empty
            // string.
            gpToken = j.optString("gpToken", null);
            originalProductId = j.optString("originalStoreProductId", null);
            priceAmount = j.optString("priceAmount", null);
            priceCurrency = j.optString("priceCurrency", null);


        } catch (Exception exc) {
            // A string that is not a JSON object is kept whole as the transaction id, and the
            // token and price fields keep their earlier values.
            transactionId = json;
        }
    }

    public StorePurchase() {

    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getTransactionId() {
        return transactionId;
    }

    public final boolean isConsumed() {
        return consumed;
    }

    public final void markConsumed() {
        consumed = true;
    }

    public final int getDbId() {
        return dbId;
    }

    public final Date getDate() {
        return date;
    }

    public final String getGpToken() {
        return gpToken;
    }

    public final String getOriginalProductId() {
        return originalProductId;
    }

    public final String getPriceAmount() {
        return priceAmount;
    }

    public final String getPriceCurrency() {
        return priceCurrency;
    }


    protected final String toJsonString() {
        // If building the JSON fails, the bare transaction id is returned instead.
        String out = transactionId;
        try {
            JSONObject j = new JSONObject();
            j.put("transactionId", this.transactionId);
            // org.json's put with a null value removes the key, so null fields are left out and
            // parseTransactionJson reads them back as null.
            j.put("gpToken", gpToken);
            j.put("originalStoreProductId", originalProductId);
            j.put("priceAmount", priceAmount);
            j.put("priceCurrency", priceCurrency);

            out = j.toString();
        } catch (Exception exc) {

        }
        return out;
    }

}
