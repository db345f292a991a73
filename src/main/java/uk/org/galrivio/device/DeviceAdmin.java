/*
 * Runs device-level actions for this app as a device admin receiver, reaching DevicePolicyManager
 * through getDpm and getComponentName. runShell picks a root shell, a plain shell or no shell,
 * depending on root access, system-uid signing and device-owner status. The time and time-zone
 * setters only act on Android versions that have the matching API, and otherwise just log.
 * onEnabled reports through the error reporter when admin mode is turned on.
 */
package uk.org.galrivio.device;

import compat.DevicePolicyCompat;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.command.ShellResult;

import app.stat.LogWriter;

import com.signage.lab.R;

import superuser.RootChecker;

import superuser.ShellExecutor;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Log2;

import uk.org.galrivio.xmds.ErrorReporter2;

public class DeviceAdmin extends DeviceAdminReceiver {
    private static final String LOG_TAG = "DeviceAdmin";

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    public static DevicePolicyManager getDpm(Context context) {
        // "device_policy" is the value of Context.DEVICE_POLICY_SERVICE.
        return (DevicePolicyManager) context.getSystemService("device_policy");
    }

    public static boolean isDeviceAdmin(Context context) {
        // This asks for device owner, not just an active admin, so an admin that is only enabled
        // still returns false here.
        return getDpm(context).isDeviceOwnerApp(context.getPackageName());
    }

    public static void reboot(Context context) {
        getDpm(context).reboot(getComponentName(context));
    }

    /**
     * Returns a ShellResult whose success comes only from the exit code, with the output holding
     * all stdout lines followed by all stderr lines.
     */
    public static ShellResult runShell(Context context, String command) {
        boolean isDeviceAdmin = isDeviceAdmin(context);
        boolean isSystemUid = context.getResources().getBoolean(R.bool.is_system_uid);
        ShellResult shellResult = new ShellResult();
        shellResult.success = true;
        ArrayList stdout = new ArrayList();
        ArrayList stderr = new ArrayList();
        // -1 stays in place when no shell runs or the run throws, so the result then reports
        // failure with exit code -1.
        int exitCode = -1;
        try {
            // Use root when available, otherwise a plain shell for a system or device owner app
            if (!isSystemUid && RootChecker.isAccessible(RootChecker.findBinary("su", RootChecker.searchPaths), true)) {
                exitCode = ShellExecutor.rootShell.run(command, stdout, stderr);
            } else if (!isSystemUid && !isDeviceAdmin) {
                Log2.tag(LOG_TAG).error("runShell: Root access or system signing is required to run commands");
                shellResult.success = false;
            } else {
                exitCode = ShellExecutor.shell.run(command, stdout, stderr);
            }
        } catch (Exception e) {
            shellResult.success = false;
        }
        shellResult.exitCode = exitCode;
        // This recomputes success from the exit code alone, overriding the earlier assignments, so
        // only an exit code of 0 counts as success.
        shellResult.success = exitCode == 0;
        // Both streams go into one list, stdout first, so callers cannot tell which lines came
        // from stderr.
        shellResult.output.addAll(stdout);
        shellResult.output.addAll(stderr);
        return shellResult;
    }

    public static void setAutoTime(Context context, boolean enabled) {
        // setAutoTimeEnabled and setAutoTimeZoneEnabled exist on DevicePolicyManager from API 30,
        // so older devices only get a log line.
        if (Build.VERSION.SDK_INT >= 30) {
            getDpm(context).setAutoTimeEnabled(getComponentName(context), enabled);
        } else {
            Log2.tag(LOG_TAG).info("setAutoTime: not supported in this version of Android", new Object[0]);
        }
    }

    public static void setAutoTimeZone(Context context, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 30) {
            getDpm(context).setAutoTimeZoneEnabled(getComponentName(context), enabled);
        } else {
            Log2.tag(LOG_TAG).info("setAutoTimeZone: not supported in this version of Android", new Object[0]);
        }
    }

    public static void setTime(Context context, LocalDateTime localDateTime) {
        if (Build.VERSION.SDK_INT >= 28) {
            // toDateTime reads the local date-time in the default time zone, so the epoch millis
            // passed on depend on the device's current zone.
            DevicePolicyCompat.setTime(getDpm(context), getComponentName(context), localDateTime.toDateTime().getMillis());
        } else {
            Log2.tag(LOG_TAG).info("setTime: not supported in this version of Android", new Object[0]);
        }
    }

    public static void setTimeZone(Context context, String timeZone) {
        if (Build.VERSION.SDK_INT >= 28) {
            DevicePolicyCompat.setTimeZone(getDpm(context), getComponentName(context), timeZone);
        } else {
            Log2.tag(LOG_TAG).info("setTimeZone: not supported in this version of Android", new Object[0]);
        }
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        // Level 2 and the true flag are passed straight to the reporter, so enabling admin mode is
        // reported as soon as it happens.
        ErrorReporter2.report(new LogWriter(context.getApplicationContext(), 2, LOG_TAG, "onEnabled: Device admin mode enabled."), true);
    }
}
