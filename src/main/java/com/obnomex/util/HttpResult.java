/*
 * Holds the outcome of an HTTP exchange: a typed body, a status code that starts at 0, and a
 * success flag that starts true.
 */
package com.obnomex.util;

public final class HttpResult<T> {
    protected T body;
    protected int statusCode = 0;
    protected boolean success = true;
    protected Throwable error;

    public HttpResult() {

    }

    public final void setStatusCode(int code) {
        this.statusCode = code;
    }

    public final void setBody(T body) {
        this.body = body;
    }

    public final void markFailed(boolean statusFailure) {
        this.success = false;
    }

    public final boolean isOk() {
        // A fresh result is never ok, because the status code starts at 0 until it is set.
        return statusCode == 200 && this.success;
    }

    public final T getBody() {
        return this.body;
    }

    public final boolean isSuccess() {
        return this.success;
    }

    public final Throwable getError() {
        return error;
    }
}
