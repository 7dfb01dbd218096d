// Stand-in for Shizuku's user service connection binder: the server calls it with the bound
// service, and it tells the registered ServiceConnections.
package d;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public final class k extends Binder {
    public final ArrayList<ServiceConnection> a = new ArrayList<>();
    public final ComponentName component;

    public k(ComponentName component) {
        this.component = component;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("moe.shizuku.server.IShizukuServiceConnection");
        IBinder service = data.readStrongBinder();
        for (ServiceConnection connection : new ArrayList<>(a)) connection.onServiceConnected(component, service);
        return true;
    }
}
