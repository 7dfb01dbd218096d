// Stand-in for Shizuku's client entry point (the Shizuku class). Its state is what the Shizuku app
// would set: start() is the app starting its server and sending the binder, stop() the server
// dying; the server (c.b_2) grants permission and binds user services.
package d;

import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;

public final class h {
    /** The server binder, null while Shizuku is not running. */
    public static IBinder a;
    /** Whether this app holds Shizuku's permission. */
    public static boolean b;
    /** Whether the server is older than the API needs. */
    public static boolean f;
    /** Whether the binder has been received. */
    public static boolean g;
    /** Binder-received, binder-dead and permission listeners; all guarded by j. */
    public static final ArrayList<Object> j = new ArrayList<>(), k = new ArrayList<>(), l = new ArrayList<>();
    public static final Handler m = new Handler(Looper.getMainLooper());

    public static c.c_2 g() {
        return new c.a_2(a);
    }

    public static boolean f() {
        return a != null && a.pingBinder();
    }

    public static int c() {
        return b ? 0 : -1;
    }

    /** Unbinds and removes the user service. */
    public static void i(g args) {
        c.b_2.services.remove(args.a);
        k connection = d.l.a(args);
        for (ServiceConnection each : new ArrayList<>(connection.a)) each.onServiceDisconnected(args.a);
    }

    public static void start() {
        a = new c.b_2();
        g = true;
        fire(j, 0);
    }

    public static void stop() {
        a = null;
        g = false;
        c.b_2.services.clear();
        fire(k, 0);
    }

    public static void fire(ArrayList<Object> list, int code) {
        synchronized (j) {
            for (Object entry : list) m.post(new a_2(((d.f) entry).a, code));
        }
    }
}
