// Stand-in for Shizuku's server interface (IShizukuService), which the Shizuku app provides on a device.
package c;

import android.os.IInterface;

public interface c_2 extends IInterface {}
