package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.Session;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * Purchase keyed by a cache key built from product id, sap id and publication id; the same key
 * doubles as transaction id.
 */
public final class ExpiringPurchase extends StorePurchase {
	String sapId;
	String productId2;
	int version;

	ExpiringPurchase(int publicationId, int type, String productId, String sapId, Date date) {
		dbId = publicationId;
		version = type;
		this.productId = PrintAboApi.buildCacheKey(productId, sapId, publicationId);
		this.date = date;
		transactionId = this.productId;
		this.productId2 = productId;
		this.sapId = sapId;
	}

    /**
     * Field order must match write(): dbId, version, productId, date millis, consumed. The sap
     * parts are recovered from the cache key, so they stay null when it cannot be parsed.
     */
    ExpiringPurchase(DataInput input) throws IOException {
        dbId = input.readInt();
        version = input.readInt();
        productId = input.readUTF();
        date = new Date(input.readLong());
        consumed = input.readBoolean();
        transactionId = productId;

        final String[] sap = PrintAboApi.parseCacheKey(productId);
        if( sap != null ) {
            productId2 = sap[0];
            sapId = sap[1];
        }
    }

	public final int getVersion() {
		return version;
	}

	@Override
	protected final void write(DataOutput output) throws IOException {
		output.writeInt(dbId);
        output.writeInt(version);
		output.writeUTF(productId);
		output.writeLong(date.getTime());
		output.writeBoolean(consumed);
	}

	/**
	 * True only strictly after the purchase date and less than AppConfig.instance.weekMs later; an equal or
	 * earlier date gives false.
	 */
	public final boolean isWithinWindow(Date date) {
		long age = date.getTime() - this.date.getTime();
		return age > 0 && age < AppConfig.instance.weekMs;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Age is measured from the install date, so a purchase dated after install counts as expired,
	 * as does one older than AppConfig.instance.cacheMaxAgeMs.
	 */
	public final boolean isExpired() {
		final long age = Session.getInstance().getInstallDate().getTime() - date.getTime();
		return age < 0 || age > AppConfig.instance.cacheMaxAgeMs;
	}
}
