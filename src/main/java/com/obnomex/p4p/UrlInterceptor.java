package com.obnomex.p4p;

/**
 * Lets a web view client ask whether an upcoming page load should be intercepted.
 */
public interface UrlInterceptor {
    /** Informs whether the present request shall be intercepted or not. */
    boolean shouldIntercept();
}
