package my.id.amethyst.proxionline;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

public final class ShizukuManager {
    public final Consumer<String> statusSink;
    public final d.g bindArgs;
    public final ShizukuPermissionHandler permissionHandler;
    public final ShizukuStopHandler stopHandler;
    public final ShizukuServiceConnection connection = new ShizukuServiceConnection(this);
    public final ShizukuReconnector reconnector;
    public boolean released;
    public IStorageService service;
    public boolean wantsConnection;
    public boolean connected;
    public boolean enabled;
    public boolean permissionRequested;

    public final void connect() {
        try {
            if (isServiceAlive()) {
                return;
            }
            if (connected) {
                return;
            }
            connected = true;
            statusSink.accept("Connecting Shizuku…");
            d.k serviceConnection = d.l.a(bindArgs);
            if (connection != null) {
                serviceConnection.a.add(connection);
            }
            // Binds the user service through a raw transaction on the Shizuku server binder.
            try {
                Bundle options = d.g.a(bindArgs);
                c.a_2 proxy = (c.a_2) d.h.g();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
                    data.writeStrongBinder(serviceConnection);
                    data.writeInt(1);
                    options.writeToParcel(data, 0);
                    proxy.a.transact(12, data, reply, 0);
                    reply.readException();
                    reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException cause) {
                throw new RuntimeException(cause);
            }
        } catch (Exception cause) {
            connected = false;
            report("shizuku_bind_failed", "Could not connect to Shizuku.", cause);
        }
    }

    public final void report(String code, String message, Exception cause) {
        OnlineLogger.report("warn", code, message, cause, null, null);
        statusSink.accept(message);
    }

    public ShizukuManager(Activity activity, StatusConsumer statusSink) {
        this.statusSink = statusSink;
        this.bindArgs = new d.g(new ComponentName(activity, StorageService.class));
        this.bindArgs.f = false;
        this.bindArgs.c = "import";
        this.bindArgs.e = false;
        this.bindArgs.b = 3;
        this.bindArgs.d = "amethyst-proxi-online";
        this.permissionHandler = new ShizukuPermissionHandler(this);
        this.stopHandler = new ShizukuStopHandler(this);
        this.reconnector = new ShizukuReconnector(this);
        ArrayList listeners = d.h.j;
        synchronized (listeners) {
            d.h.l.add(new d.f(permissionHandler));
        }
        synchronized (listeners) {
            d.h.k.add(new d.f(stopHandler));
        }
        // The binder may already be available; run the reconnector once on the main thread.
        if (d.h.g) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                reconnector.retry();
            } else {
                d.h.m.post(new d.a_2(reconnector, 0));
            }
        }
        synchronized (listeners) {
            listeners.add(new d.f(reconnector));
        }
    }

    public final void requestPermission() {
        if (released) {
            return;
        }
        wantsConnection = true;
        if (!enabled) {
            return;
        }
        try {
            if (!d.h.f()) {
                report("shizuku_not_running", "Start Shizuku, then return here to connect.", null);
            } else if (d.h.f) {
                report("shizuku_outdated", "Update Shizuku first.", null);
            } else if (d.h.c() == 0) {
                connect();
            } else if (!permissionRequested) {
                permissionRequested = true;
                try {
                    // Asks the Shizuku server for permission with request code 73.
                    try {
                        c.a_2 proxy = (c.a_2) d.h.g();
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
                            data.writeInt(73);
                            proxy.a.transact(15, data, reply, 0);
                            reply.readException();
                        } finally {
                            reply.recycle();
                            data.recycle();
                        }
                    } catch (RemoteException cause) {
                        throw new RuntimeException(cause);
                    }
                } catch (Exception denied) {
                    permissionRequested = false;
                    throw denied;
                }
            }
        } catch (Exception unavailable) {
            report("shizuku_unavailable", "Shizuku is unavailable. Open its manager first.", unavailable);
        }
    }

    public final boolean isServiceAlive() {
        try {
            return service != null && service.asBinder().isBinderAlive()
                    && d.h.f()
                    && d.h.c() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void unbindService() {
        wantsConnection = false;
        permissionRequested = false;
        if (connected) {
            try { d.h.i(bindArgs); } catch (Exception ignored) {}
        }
        connected = false;
        service = null;
        statusSink.accept("Shizuku disconnected. Connect to import or delete files.");
    }

    public final void onShizukuReady() {
        if (released) return;
        try {
            if (d.h.f() && !d.h.f
                    && d.h.c() == 0) {
                wantsConnection = true;
                if (enabled) connect();
            }
        } catch (Exception ignored) {
        }
    }

    public final Map<String, StorageHolder> openStorage(String gameId) {
        try {
            if (!isServiceAlive()) throw new IOException("Connect Shizuku before importing.");
            var service = this.service;
            service.configure(gameId);
            return Collections.singletonMap("files", new StorageHolder(service));
        } catch (Throwable checked) {
            throw rethrow(checked);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
