/*
 * Declares the bookmark operations carried over Binder; the stub maps each one to a transaction
 * code and unpacks its arguments in the order listed here.
 */
package com.obnomex.p4p.cloud;

import android.os.IInterface;

public interface ICloudBookmarksServiceInterface extends IInterface {

    public void saveBookmark(int intExtra, int pageNoFileNo, long pageNoPdfId, int pageNoFlag);

    public void setPageFlag(int pageNoFileNo, int pageNoFlag);

    boolean hasBookmark(int fileId, int pageNo);

    void removeBookmark(int fileId, int pageNo);

    int getBookmarkState(int pageNo);

    String getBookmarkData(String data);

    void syncBookmarks();

}
