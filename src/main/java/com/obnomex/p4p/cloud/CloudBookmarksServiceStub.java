/*
 * A server-side Binder stub that turns incoming transactions into calls on the bookmark methods,
 * which a subclass implements. For each known transaction code it checks the interface token and
 * reads the arguments in the order the caller wrote them. It then calls the matching method and
 * writes a no-exception marker, followed by any return value. Codes it does not recognise go to
 * Binder's default handling.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CloudBookmarksServiceStub extends Binder implements ICloudBookmarksServiceInterface {

    private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";

    public CloudBookmarksServiceStub() {

        // Registering this object under the descriptor lets queryLocalInterface hand it straight
        // to callers in the same process, so their calls skip parceling.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            // A descriptor query is answered with the descriptor string alone; no token check
            // happens first.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_saveBookmark:
                // enforceInterface reads the token the caller wrote first and throws
                // SecurityException if it differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                long _arg1;
                int _arg0;
                // Parcel reads are positional, so the order int, int, long, int must match how the
                // caller wrote saveBookmark's four parameters.
                _arg0 = data.readInt();
                int i = data.readInt();
                _arg1 = data.readLong();
                int j = data.readInt();
                saveBookmark(_arg0, i, _arg1, j);
                // The no-exception marker has to be written before any result, because the reading
                // side checks status before it reads data.
                reply.writeNoException();
                return true;
            case TRANSACTION_setPageFlag:
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                int arg1 = data.readInt();
                setPageFlag(arg0, arg1);
                reply.writeNoException();
                return true;
            case TRANSACTION_hasBookmark:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the first int read becomes fileId and
                // the second becomes pageNo.
                boolean result = hasBookmark(data.readInt(), data.readInt());
                reply.writeNoException();
                // A Parcel has no boolean slot here, so true is sent as 1 and false as 0.
                reply.writeInt((result ? 1 : 0));
                return true;
            case TRANSACTION_removeBookmark: {
                data.enforceInterface(DESCRIPTOR);
                removeBookmark(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getBookmarkState: {
                data.enforceInterface(DESCRIPTOR);
                int intResult = getBookmarkState(data.readInt());
                reply.writeNoException();
                reply.writeInt(intResult);
                return true;
            }
            case TRANSACTION_getBookmarkData: {
                data.enforceInterface(DESCRIPTOR);
                String stringResult = getBookmarkData(data.readString());
                reply.writeNoException();
                reply.writeString(stringResult);
                return true;
            }
            case TRANSACTION_syncBookmarks: {
                data.enforceInterface(DESCRIPTOR);
                syncBookmarks();
                reply.writeNoException();
                return true;
            }
        }
        // Unknown codes get Binder's default handling instead of a reply from this stub.
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * The codes are consecutive from FIRST_CALL_TRANSACTION, and a caller must send exactly these
     * values, so reordering them changes which method a given code reaches.
     */
    static final int TRANSACTION_saveBookmark = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_setPageFlag = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_hasBookmark = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_removeBookmark = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getBookmarkState = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_getBookmarkData = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_syncBookmarks = IBinder.FIRST_CALL_TRANSACTION + 6;
}
