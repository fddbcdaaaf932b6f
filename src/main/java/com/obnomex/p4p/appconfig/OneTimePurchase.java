/*
 * Represents a single store purchase with a quantity, built either from explicit values or by
 * reading the binary form that write produces. The read constructor and write use the same field
 * order: id, quantity, date millis, product id, transaction JSON, consumed flag. applyResult takes
 * the start date from a subscription result and marks the purchase consumed.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Subscription;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class OneTimePurchase extends StorePurchase {
    int quantity;

    OneTimePurchase(final int aDbId, final int aQuantity, final Date aDate, final String aProductId, final String aTransactionId,
                    String gpToken, String gpOriginalProductId, String priceAmount, String priceCurrency) {
        super();

        dbId = aDbId;
        quantity = aQuantity;
        date = aDate;
        super.productId = aProductId;
        // A null transaction id is stored as an empty string.
        super.transactionId = aTransactionId == null ? "" : aTransactionId;

        super.gpToken = gpToken;
        super.originalProductId = gpOriginalProductId;
        super.priceAmount = priceAmount;
        super.priceCurrency = priceCurrency;
    }

    OneTimePurchase(DataInput input) throws IOException {
        dbId = input.readInt();
        quantity = input.readInt();
        date = new Date(input.readLong());
        productId = input.readUTF();

        // The transaction string goes through parseTransactionJson, which also fills the store
        // token and price fields.
        parseTransactionJson(input.readUTF());

        consumed = input.readBoolean();
    }

    public final int getQuantity() {
        return quantity;
    }

    public final void applyResult(final Subscription aResult) {
        this.date = aResult.startDate;
        super.consumed = true;
        // For an inactive result, the entry for the result's status is removed from the issue
        // store's pages. The boxed Integer selects remove(Object), so removal goes by element or
        // key, not by position.
        if( !aResult.isActive() )
            App.getInstance().getIssueStore().pages.remove(Integer.valueOf(aResult.status));
    }

    @Override
    protected final void write(DataOutput anOut) throws IOException {
        anOut.writeInt(dbId);
        anOut.writeInt(quantity);
        anOut.writeLong(date.getTime());
        anOut.writeUTF(productId);

        anOut.writeUTF(toJsonString());

        anOut.writeBoolean(consumed);
    }
}
