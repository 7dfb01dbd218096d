// Stand-in for Shizuku's server (the Shizuku app's IShizukuService binder), run in this process.
// Transaction 12 binds a user service: it creates the named service class here and hands its
// binder to the caller's connection. Transaction 15 grants the permission and tells the
// permission listeners.
package c;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;

public final class b_2 extends Binder implements c_2 {
    /** Running user services by component. */
    public static final HashMap<ComponentName, IBinder> services = new HashMap<>();

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 12 && code != 15) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("moe.shizuku.server.IShizukuService");
        if (code == 15) {
            d.h.b = true;
            d.h.fire(d.h.l, data.readInt());
            reply.writeNoException();
            return true;
        }
        if (d.h.c() != 0) throw new SecurityException("Permission not granted.");
        IBinder connection = data.readStrongBinder();
        Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component", ComponentName.class);
        try {
            IBinder service = services.get(component);
            if (service == null) {
                service = (IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
                services.put(component, service);
            }
            Parcel call = Parcel.obtain();
            try {
                call.writeInterfaceToken("moe.shizuku.server.IShizukuServiceConnection");
                call.writeStrongBinder(service);
                connection.transact(1, call, null, FLAG_ONEWAY);
            } finally {
                call.recycle();
            }
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Cannot start user service " + component, failed);
        }
        reply.writeNoException();
        reply.writeInt(0);
        return true;
    }
}
