package my.id.amethyst.proxionline;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. The transaction codes in StorageServiceProxy must stay in step with the
 * implementing service.
 */
public interface IStorageService extends IInterface {

    void configure(String gameId) throws RemoteException;

    /**
     * exists and hash declare no checked RemoteException.
     */
    boolean exists(String name);

    String hash(String name);

    void removeStage(String tempName) throws RemoteException;

    void removeBackup(String backup, String expectedHash) throws RemoteException;

    void removeInstalled(String targetName, String expectedHash) throws RemoteException;

    void rename(String oldName, String newName) throws RemoteException;

    void beginWrite(String name, int totalSize) throws RemoteException;

    void append(byte[] data) throws RemoteException;

    void finishWrite() throws RemoteException;

    /**
     * Service side: dispatches StorageServiceProxy's transaction codes to the implementation.
     */
    abstract class Stub extends Binder implements IStorageService {
        public static final String DESCRIPTOR = "my.id.amethyst.proxionline.IStorageService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStorageService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IStorageService) return (IStorageService) local;
            StorageServiceProxy proxy = new StorageServiceProxy();
            proxy.remote = binder;
            return proxy;
        }

        /**
         * Shizuku's destroy transaction ends the user service.
         */
        public abstract void destroy();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 16777115) {
                destroy();
                return true;
            }
            if (code < 1 || code > 10) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1 -> configure(data.readString());
                case 2 -> { boolean found = exists(data.readString()); reply.writeNoException(); reply.writeInt(found ? 1 : 0); return true; }
                case 3 -> { String digest = hash(data.readString()); reply.writeNoException(); reply.writeString(digest); return true; }
                case 4 -> beginWrite(data.readString(), data.readInt());
                case 5 -> append(data.createByteArray());
                case 6 -> finishWrite();
                case 7 -> rename(data.readString(), data.readString());
                case 8 -> removeStage(data.readString());
                case 9 -> removeBackup(data.readString(), data.readString());
                default -> removeInstalled(data.readString(), data.readString());
            }
            reply.writeNoException();
            return true;
        }
    }
}
