package com.obnomex.p4p.appconfig;

/**
 * Holds a single name, exposed read-only through getName.
 */
public final class NamedItem {
    private String name;

    public final String getName() {
        return name;
    }

}
