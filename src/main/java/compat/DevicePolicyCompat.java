/*
 * Passes a clock time or time zone to DevicePolicyManager for the given admin component and
 * returns whether the platform accepted it.
 */
package compat;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

// Calls that need API 28; callers check the version first
public final class DevicePolicyCompat {
    public static boolean setTime(DevicePolicyManager dpm, ComponentName admin, long millis) {
        return dpm.setTime(admin, millis);
    }

    public static boolean setTimeZone(DevicePolicyManager dpm, ComponentName admin, String timeZone) {
        return dpm.setTimeZone(admin, timeZone);
    }
}
