/*
 * Empty interface; RefreshableListView keeps a field of this type.
 */
package com.obnomex.uilib;

public interface RefreshCallback {
}
