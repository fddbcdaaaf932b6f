package com.obnomex.util;

/**
 * Helper class to carry information about a semantic version
 */
public final class VersionParts {
    /**
     * Default to 0 when parseVersion sets nothing.
     */
    int major, minor, patch;

}
