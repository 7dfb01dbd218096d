package my.id.amethyst.proxionline;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface. The transaction codes in StorageServiceProxy must stay in step with the
 * implementing service.
 */
public interface IStorageService extends IInterface {

    void configure(String rootDir) throws RemoteException;

    /**
     * exists and hash declare no checked RemoteException.
     */
    boolean exists(String name);

    String hash(String name);

    void removeStage(String product) throws RemoteException;

    void removeBackup(String product, String name) throws RemoteException;

    void removeInstalled(String product, String name) throws RemoteException;

    void rename(String oldName, String newName) throws RemoteException;

    void beginWrite(String name, int totalSize) throws RemoteException;

    void append(byte[] data) throws RemoteException;

    void finishWrite() throws RemoteException;
}
