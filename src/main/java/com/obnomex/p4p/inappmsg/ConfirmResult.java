/*
 * Holds the outcome of one confirmation request: a success flag, an error code such as
 * NETWORK_PROBLEM or GENERAL_ERROR, and the task that produced it.
 */
package com.obnomex.p4p.inappmsg;

final class ConfirmResult {

    private boolean success;

    private String error;

    final ConfirmMessageTask owner;

    ConfirmResult(final ConfirmMessageTask owner) {
        this.owner = owner;
    }

    final void setError(String error) {
        this.error = error;
    }

    final void setSuccess(boolean success) {
        this.success = success;
    }
}
