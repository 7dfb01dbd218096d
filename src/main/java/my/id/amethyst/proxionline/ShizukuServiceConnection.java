package my.id.amethyst.proxionline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ShizukuServiceConnection implements ServiceConnection {
    public final ShizukuManager owner;

    public ShizukuServiceConnection(ShizukuManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
        IStorageService storage = IStorageService.Stub.asInterface(binder);
        ShizukuManager manager = owner;
        manager.service = storage;
        manager.connected = true;
        OnlineLogger.report("info", "shizuku_connected", "Shizuku connected.", null, null, null);
        manager.statusSink.accept("Shizuku connected.");
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        ShizukuManager manager = owner;
        manager.service = null;
        manager.connected = false;
        if (manager.wantsConnection && !manager.released) {
            manager.report("shizuku_disconnected", "Shizuku disconnected. Reconnect to import.", null);
        }
    }
}
