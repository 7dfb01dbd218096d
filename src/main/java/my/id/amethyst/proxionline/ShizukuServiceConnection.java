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
        owner.service = IStorageService.Stub.asInterface(binder);
        owner.connected = true;
        OnlineLogger.report("info", "shizuku_connected", "Shizuku connected.", null, null, null);
        owner.statusSink.accept("Shizuku connected.");
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        owner.service = null;
        owner.connected = false;
        if (owner.wantsConnection && !owner.released) {
            owner.report("shizuku_disconnected", "Shizuku disconnected. Reconnect to import.", null);
        }
    }
}
