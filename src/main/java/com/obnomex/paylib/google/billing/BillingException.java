/*
 * Checked exception for billing errors, with or without a detail message.
 */
package com.obnomex.paylib.google.billing;

public final class BillingException extends Exception {

    public BillingException() {
        super();
    }

    public BillingException(String detailMessage) {
        super(detailMessage);
    }
}
