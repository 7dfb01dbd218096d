package my.id.amethyst.proxionline;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side Binder proxy. Codes: 1 configure, 2 exists, 3 hash, 4 beginWrite, 5 append, 6
 * finishWrite, 7 rename, 8 removeStage, 9 removeBackup, 10 removeInstalled. Codes and interface
 * token must match the service exactly.
 */
public final class StorageServiceProxy implements IStorageService {
    /**
     * Must be set before any call. asBinder() returns it as is.
     */
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final void configure(String gameId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token lets the service reject parcels meant for a different interface.
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            data.writeString(gameId);
            remote.transact(1, data, reply, 0);
            // Rethrows any exception the service wrote into the reply before reading results.
            reply.readException();
        } finally {
            // Recycled in finally so both pooled parcels are returned even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean exists(String name) {
        // exists and hash declare no RemoteException. It is rethrown unchecked, so callers still
        // receive the original RemoteException.
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
                data.writeString(name);
                remote.transact(2, data, reply, 0);
                reply.readException();
                // The boolean travels as an int; any non-zero value means true.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final String hash(String name) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
                data.writeString(name);
                remote.transact(3, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final void removeStage(String tempName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            data.writeString(tempName);
            remote.transact(8, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void removeBackup(String backup, String expectedHash) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            data.writeString(backup);
            data.writeString(expectedHash);
            remote.transact(9, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void removeInstalled(String targetName, String expectedHash) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            data.writeString(targetName);
            data.writeString(expectedHash);
            remote.transact(10, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void rename(String src, String dest) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            data.writeString(src);
            data.writeString(dest);
            remote.transact(7, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * First of the three write calls (codes 4, 5, 6). It sends the name and the declared length.
     */
    @Override
    public final void beginWrite(String name, int length) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            data.writeString(name);
            data.writeInt(length);
            remote.transact(4, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void append(byte[] chunk) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            // writeByteArray sends the length then the bytes. A null chunk is sent as length -1.
            data.writeByteArray(chunk);
            remote.transact(5, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void finishWrite() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("my.id.amethyst.proxionline.IStorageService");
            remote.transact(6, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site. The return type lets callers write
        // "throw rethrow(e)" so the branch ends for the compiler.
        throw (T) thrown;
    }
}
