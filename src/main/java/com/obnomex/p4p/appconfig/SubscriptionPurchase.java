package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.Subscription;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * Represents a store subscription with a start date, an optional end date and a derived length in
 * days. It is built from explicit values or read back from the binary form that write produces, in
 * the order id, quantity, start millis, end millis, product id, transaction JSON, consumed flag.
 * applyResult overwrites the dates from a subscription result, and isActiveOn tells whether an
 * issue date falls inside the period.
 */
public final class SubscriptionPurchase extends StorePurchase {


    int quantity;

    Date endDate;

    int durationDays;


    public SubscriptionPurchase(int aStoreId, String aProductId,
                                      int aQuantity, Date aPurchaseDate, Date anEndDate,
                                      String aTransactionId, String gpToken, String gpOriginalProductid, String priceAmount, String priceCurrency) {

        super();

        dbId = aStoreId;
        super.productId = aProductId;
        quantity = aQuantity;
        date = aPurchaseDate;
        endDate = anEndDate;
        super.transactionId = aTransactionId == null ? "" : aTransactionId;
        final Date theDate = date;
        // A null end date is replaced by the session install date only for the day count; the
        // endDate field stays null.
        final Date theEnd = endDate == null ? Session.getInstance()
                .getInstallDate() : endDate;
        // The day count comes from ItemCache.daysBetween over the start date and the end used
        // above.
        durationDays = ItemCache.daysBetween(theDate, theEnd);
        super.gpToken = gpToken;
        super.originalProductId = gpOriginalProductid;
        super.priceAmount = priceAmount;
        super.priceCurrency = priceCurrency;
    }

    public SubscriptionPurchase(DataInput input) throws IOException {
        dbId = input.readInt();
        quantity = input.readInt();
        date = new Date(input.readLong());
        endDate = new Date(input.readLong());
        productId = input.readUTF();

        parseTransactionJson(input.readUTF());

        consumed = input.readBoolean();
        // The day count is not part of the binary form, so it is recomputed from the stored dates.
        durationDays = ItemCache.daysBetween( date, endDate );
    }


    public final Date getEndDate() {
        return endDate;
    }

    public final void applyResult(final Subscription aResult) {
        // A missing start date becomes the epoch, Date(0).
        date = aResult.startDate == null ? new Date(0) : aResult.startDate;
        durationDays = aResult.id;
        endDate = aResult.endDate;

        super.consumed = true;

        // An inactive result removes this purchase from the issue store's entries.
        if (!aResult.isActive()) {
            App.getInstance().getIssueStore().entries.remove(this);
        }
    }

    @Override
    public final void write(final DataOutput anOut) throws IOException {
        anOut.writeInt(dbId);
        anOut.writeInt(quantity);
        anOut.writeLong(date.getTime());
        anOut.writeLong(endDate.getTime());
        anOut.writeUTF(productId);

        anOut.writeUTF(toJsonString());

        anOut.writeBoolean(consumed);
    }


    public final boolean isActiveOn(final Date anIssueDate) {
        boolean out = false;
        // A null start date means the subscription is never active. Without an end date the period
        // is open, active from the start onward. Otherwise the start is inclusive and the end
        // exclusive, so an issue dated exactly at the end is not active.
        if (date != null) {
            if (endDate == null && date != null) {
                out = !anIssueDate.before(date);
            } else {
                out = !anIssueDate.before(date)
                        && anIssueDate.before(endDate);
            }
        }
        return out;
    }

    /**
     * @return the quantity
     */
    public final int getQuantity() {
        return quantity;
    }
}
