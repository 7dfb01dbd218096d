// Stand-in for Shizuku's client proxy of the server interface: it holds the server binder.
package c;

import android.os.IBinder;

public final class a_2 implements c_2 {
    public final IBinder a;

    public a_2(IBinder remote) {
        a = remote;
    }

    @Override
    public IBinder asBinder() {
        return a;
    }
}
