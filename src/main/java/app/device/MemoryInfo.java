/*
 * Collects device and process statistics into a holder of public fields. getFullReport fills the
 * storage, identity and controller-derived fields. On any exception it logs through ErrorReporter2
 * and returns a default instance. read fills only the heap and device memory fields. toJson
 * serialises the report fields plus the static screen size and, when known, the last location;
 * none of the memory fields are included.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.scheduling.FileManager;
import app.scheduling.GeoManager;
import app.stat.LogWriter;

import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

public final class MemoryInfo {

    public long availableSpace;
    public String deviceName;
    public int backlight;
    public long totalSpace;

    public long availableMemory;
    public long freeMemory;
    public long maxMemory;
    public long totalMemory;
    public double freeSpacePercent;

    public String packageName;
    public String applicationName;
    public String lanIpAddress;

    /**
     * Static, so every instance's toJson reports the same width and height.
     */
    public static int screenWidth;
    public static int screenHeight;

    public String inputSource;

    // Heap of this process and memory of the device, in whole MiB (read)
    public long total;
    public long used;
    public long deviceTotal;
    public long deviceFree;

    /**
     * backlight starts at 100, the only non-zero default, so a report from the failure path still
     * carries it.
     */
    public MemoryInfo() {
        this.maxMemory = 0;
        this.totalMemory = 0;
        this.availableMemory = 0;
        this.freeMemory = 0;
        this.availableSpace = 0;
        this.totalSpace = 0;
        this.freeSpacePercent = 0.00;
        this.backlight = 100;
    }

    public static MemoryInfo getFullReport(Context context) {
        try {
            MemoryInfo memoryInfo = new MemoryInfo();

            Runtime runtime = Runtime.getRuntime();
            // Values are whole MiB (1048576 bytes), truncated; for example, 268435456 bytes gives
            // 256.
            memoryInfo.maxMemory = runtime.maxMemory() / 1048576L;
            memoryInfo.totalMemory = runtime.totalMemory() / 1048576L;

            ActivityManager.MemoryInfo am = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(am);
            // freeMemory and availableMemory both hold the device's available memory, not the
            // heap's.
            memoryInfo.freeMemory = memoryInfo.availableMemory = am.availMem / 1048576L;

            ArrayList protectedFiles = FileManager.protectedNames;
            String directoryPath;

            // Storage is measured on the configured path when externalStorage is set, otherwise on
            // the app's files directory. The second lookup below picks the same directory, so both
            // figures describe one volume.
            if (XmdsConfig.externalStorage) {
                directoryPath = XmdsConfig.fileStoragePath;
            }
            else {
                directoryPath = context.getFilesDir().getPath();
            }
            StatFs statFs = new StatFs(directoryPath);
            
            memoryInfo.availableSpace = statFs.getAvailableBytes();
            
            if (XmdsConfig.externalStorage) {
                directoryPath = XmdsConfig.fileStoragePath;
            }
            else {
                directoryPath = context.getFilesDir().getPath();
            }
            statFs = new StatFs(directoryPath);
            memoryInfo.totalSpace = statFs.getTotalBytes();
            // Percentage free, rounded to a whole number; for example, 33 GB available of 120 GB
            // gives 27.5, stored as 28.0.
            memoryInfo.freeSpacePercent = (double) memoryInfo.availableSpace / (double) memoryInfo.totalSpace * 100.0;
            memoryInfo.freeSpacePercent = Math.round(memoryInfo.freeSpacePercent);
            
            String id = "";
            // The identifier comes from getImei on Android 8 and later and from getDeviceId before
            // that. A SecurityException is ignored and leaves id at its initial value.
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    id = telephonyManager.getImei();
                }
                else {
                    id = telephonyManager.getDeviceId();
                }
            }
            catch (SecurityException ignored) {}
            memoryInfo.deviceName = id;
            
            // These three fields come from the shared controller: lanIpAddress from getStatus,
            // inputSource from getName and backlight from getVersion.
            memoryInfo.lanIpAddress = DeviceUtils.getController(context).getStatus();
            memoryInfo.packageName = LicenceState.getPackageName(context);
            memoryInfo.applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            memoryInfo.inputSource = DeviceUtils.getController(context).getName();
            memoryInfo.backlight = DeviceUtils.getController(context).getVersion();

            return memoryInfo;
        }
        catch (Exception e) {
            // Any failure above discards the partial report; after logging, a default instance
            // with zeroed fields is returned.
            ErrorReporter2.dispatchLog(new LogWriter(context, 1, "Memory Report - getFullReport", e.getMessage()), true);

            return new MemoryInfo();
        }
    }

    /**
     * used is heap in use, total minus free; for example, 64 MiB total with 16 MiB free gives 48.
     * deviceTotal and deviceFree come from ActivityManager.
     */
    public static MemoryInfo read(Context context) {
        MemoryInfo memoryInfo = new MemoryInfo();
        Runtime runtime = Runtime.getRuntime();
        memoryInfo.total = runtime.totalMemory() / 1048576L;
        memoryInfo.used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        ActivityManager.MemoryInfo am = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(am);
        memoryInfo.deviceTotal = am.totalMem / 1048576L;
        memoryInfo.deviceFree = am.availMem / 1048576L;
        return memoryInfo;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("availableSpace", this.availableSpace);
        jSONObject.put("totalSpace", this.totalSpace);
        jSONObject.put("packageName", this.packageName);
        jSONObject.put("applicationName", this.applicationName);
        jSONObject.put("deviceName", this.deviceName);
        jSONObject.put("width", screenWidth);
        jSONObject.put("height", screenHeight);
        jSONObject.put("lanIpAddress", this.lanIpAddress);
        jSONObject.put("inputSource", this.inputSource);
        jSONObject.put("backlight", this.backlight);
        // Latitude and longitude are added only when GeoManager reports a location.
        if (GeoManager.hasLocation) {
            jSONObject.put("latitude", GeoManager.lastLocation.getLatitude());
            jSONObject.put("longitude", GeoManager.lastLocation.getLongitude());
        }
        return jSONObject;
    }
}
