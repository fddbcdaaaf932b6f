/*
 * Declares no methods; DeletePagesTask holds a field of this type.
 */
package com.obnomex.p4p.bookmarks;

public interface DeleteCallback
{
}
