/*
 * Stand-in for the phone's battery: the sticky ACTION_BATTERY_CHANGED broadcast that the system
 * always holds on a phone, and that Robolectric (the host) lacks until one is sent. Test class path
 * only.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class Phone {
    /** Reports the battery at level percent of 100 and the given voltage in millivolts. */
    public static void battery(Context context, int level, int millivolts) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        status.putExtra(BatteryManager.EXTRA_LEVEL, level);
        status.putExtra(BatteryManager.EXTRA_SCALE, 100);
        status.putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts);
        context.sendStickyBroadcast(status);
    }
}
