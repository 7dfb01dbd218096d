package my.id.amethyst.proxionline;

import android.app.Notification;
import android.content.pm.ServiceInfo;

public abstract class ForegroundNotifier {
    public static void startForeground(GarenaRuntimeService service, Notification notification) {
        // The typed startForeground overload needs API 29. The data-sync type must also be
        // declared for the service.
        service.startForeground(21, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
