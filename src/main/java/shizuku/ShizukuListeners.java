package shizuku;

import java.util.ArrayList;

/**
 * Shizuku's listener lists. All three are guarded by receivedListeners.
 */
public final class ShizukuListeners {
    public static final ArrayList<Object> receivedListeners = d.h.j;
    public static final ArrayList<Object> deadListeners = d.h.k;
    public static final ArrayList<Object> permissionListeners = d.h.l;
}
