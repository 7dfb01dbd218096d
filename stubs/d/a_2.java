// Stand-in for Shizuku's listener call posted to the main thread: binder received (ShizukuReconnector),
// permission result for request code b (ShizukuPermissionHandler), binder dead (ShizukuStopHandler).
package d;

import my.id.amethyst.proxionline.ShizukuPermissionHandler;
import my.id.amethyst.proxionline.ShizukuReconnector;
import my.id.amethyst.proxionline.ShizukuStopHandler;

public final class a_2 implements Runnable {
    public final Object a;
    public final int b;

    public a_2(Object listener, int code) {
        a = listener;
        b = code;
    }

    @Override
    public void run() {
        if (a instanceof ShizukuReconnector reconnector) reconnector.retry();
        else if (a instanceof ShizukuPermissionHandler permission) permission.onRequestPermissionResult(b, h.c());
        else if (a instanceof ShizukuStopHandler stop) stop.onBinderDead();
    }
}
