/*
 * Reports whether the device is interactive, using PowerManager.isInteractive; the context must
 * supply the power system service.
 */
package power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the display is on.
 */
public final class DisplayPowerCheck {
    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
