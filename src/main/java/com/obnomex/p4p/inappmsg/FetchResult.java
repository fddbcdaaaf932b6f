/*
 * Holds what one fetch produced: the parsed messages, an error code such as NETWORK_PROBLEM or
 * GENERAL_ERROR, and the task that made it.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

final class FetchResult {

    private boolean success;

    private String error;

    final FetchMessagesTask owner;

    private List<InappMessage> messages;

    FetchResult(final FetchMessagesTask owner) {
        this.owner = owner;
    }

    final void setError(String error) {
        this.error = error;
    }

    final void setMessages(List<InappMessage> messages) {
        this.messages = messages;
    }

    final void setSuccess(boolean success) {
        this.success = false;
    }
}
