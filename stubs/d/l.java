// Stand-in for Shizuku's cache of user service connections, one per service component.
package d;

import android.content.ComponentName;

import java.util.HashMap;

public final class l {
    public static final HashMap<ComponentName, k> connections = new HashMap<>();

    public static k a(g args) {
        synchronized (connections) {
            return connections.computeIfAbsent(args.a, k::new);
        }
    }
}
