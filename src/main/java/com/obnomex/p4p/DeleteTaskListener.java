/*
 * Empty interface; ArchiveDeleteTask declares a field of this type.
 */
package com.obnomex.p4p;

public interface DeleteTaskListener {
}
