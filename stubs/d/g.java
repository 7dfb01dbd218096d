// Stand-in for Shizuku's UserServiceArgs: which service class to run, with its tag and version.
package d;

import android.content.ComponentName;
import android.os.Bundle;

public final class g {
    public final ComponentName a;
    public int b;
    public String c;
    public String d;
    public boolean e;
    public boolean f;

    public g(ComponentName component) {
        a = component;
    }

    public static Bundle a(g args) {
        Bundle options = new Bundle();
        options.putParcelable("shizuku:user-service-arg-component", args.a);
        options.putString("shizuku:user-service-arg-tag", args.c);
        options.putInt("shizuku:user-service-arg-version-code", args.b);
        options.putString("shizuku:user-service-arg-process-name", args.d);
        options.putBoolean("shizuku:user-service-arg-debuggable", args.e);
        options.putBoolean("shizuku:user-service-arg-daemon", args.f);
        return options;
    }
}
