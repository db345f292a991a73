/*
 * Controls a device through a remote RDM service: serial number, reboot, screen power, APK
 * install, time, time zone, orientation, auto start and screenshots. Each operation first calls
 * getRdmService, which throws while `rdmService` is null. It then uses the static
 * QuavalorApi.manager, checks that the service is available and calls the remote proxy. A remote
 * result of 0 means success. The result starts at -1, so an unavailable service or a
 * RemoteException counts as a failure. Among these operations, only installApk lets a failure
 * reach its caller; the others log it.
 */
package device.control;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.device.DelayedAction;
import app.device.DeviceBase;
import app.format.DateTimeFormats;
import app.quavalor.CommonUtils;
import app.quavalor.QuavalorManager;
import app.rdm.QuavalorApi;
import app.rdmservice.RdmServiceProxy;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LicenceState;

public final class QuavalorDeviceService extends DeviceBase {
    /**
     * Supplies the external downloads directory for installApk and the package name for
     * setAutoStart. disconnect clears it.
     */
    public Context context;
    /**
     * Cached serial number. An empty value counts as unknown and is fetched again on the next
     * call.
     */
    public String serialNumber;
    /**
     * Must be assigned before any operation can work. Its value only gates the calls, because the
     * remote calls go through QuavalorApi's static members.
     */
    public QuavalorApi rdmService;

    @Override
    public final boolean needsHardwareKey() {
        return true;
    }

    @Override // app.device.DeviceBase
    public final String getSerialNumber() {
        Log2.tag("Quavalor").verbose("getSerialNumber");
        // When the service is unavailable, the empty string is stored, so the next call tries
        // again. When getRdmService or the lookup throws, the value of getDefaultSerialNumber is
        // cached instead.
        if (Strings.isNullOrEmpty(serialNumber)) {
            try {
                getRdmService();
                QuavalorManager manager = QuavalorApi.manager;
                boolean connected = manager.isQuavalorServiceAvailable();
                String serial = "";
                if (connected) {
                    try {
                        serial = ((RdmServiceProxy) manager.owner).getSerialNumber();
                    } catch (RemoteException e) {
                        QuavalorManager.logRemoteException("getSn", e);
                    }
                }
                Log2.tag("Quavalor").verbose("getSerialNumber: [%s]", serial);
                serialNumber = serial;
            } catch (Exception e) {
                Log2.tag("Quavalor").error("getSerialNumber: e = %s", e.getMessage());
                serialNumber = getDefaultSerialNumber();
            }
        }
        return this.serialNumber;
    }

    @Override // app.device.DeviceBase
    public final void reboot() {
        try {
            getRdmService();
            QuavalorApi.reboot();
        } catch (Exception e) {
            Log2.tag("Quavalor").error("reboot: e = %s", e.getMessage());
        }
    }

    @Override // app.device.DeviceBase
    public final void screenOn() {
        try {
            getRdmService();
            byte[] bArr = new byte[0];
            QuavalorApi.sendCommand(bArr, 4);
        } catch (Exception e) {
            Log2.tag("Quavalor").error("screenOn: e = %s", e.getMessage());
        }
    }

    @Override // app.device.DeviceBase
    public final void installApk(File file, boolean z) throws Exception {
        Log2.tag("Quavalor").debug("installApk: %s", file.getAbsolutePath());
        // The APK is staged as update.apk in the app's external downloads directory, replacing any
        // earlier copy. The service installs from that copy, not from the caller's file.
        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Without an external downloads directory, the method returns normally and installs
        // nothing.
        if (externalFilesDir == null) {
            Log2.tag("Quavalor").error("installApk: unable to get downloads path");
            return;
        }
        File file2 = new File(CommonUtils.appendTwoStrings(new StringBuilder().append(externalFilesDir.getPath()), File.separator, "update.apk"));
        if (file2.exists()) {
            Log2.tag("Quavalor").error("installApk: update exists in downloads path, deleting.");
            file2.delete();
        }
        Files.asByteSource(file).copyTo(Files.asByteSink(file2));
        getRdmService();
        String absolutePath = file2.getAbsolutePath();
        Log.i("QuavalorApi", "installApk");
        QuavalorManager manager = QuavalorApi.manager;
        boolean connected = manager.isQuavalorServiceAvailable();
        int installApkInSilence = -1;
        if (connected) {
            if (TextUtils.isEmpty(absolutePath)) {
                Log.e("QuavalorManager", "installApk: APK path cannot be null");
            } else {
                try {
                    installApkInSilence = ((RdmServiceProxy) manager.owner).installApk(absolutePath);
                } catch (RemoteException e) {
                    QuavalorManager.logRemoteException("installApk", e);
                }
            }
        }
        // Any non-zero code reaches the caller as an Exception. That includes the -1 left when the
        // service is unavailable, the path is empty or the remote call fails.
        if (installApkInSilence != 0) {
            Log2.tag("Quavalor").debug("installAPK: unable to install from path %s", file2.getAbsolutePath());
            throw new Exception("Unable to install");
        }
        Log2.tag("Quavalor").verbose("installAPK: return code %s", installApkInSilence);
    }

    @Override // app.device.DeviceBase
    public final void screenOff() {
        try {
            getRdmService();
            byte[] bArr = new byte[0];
            QuavalorApi.sendCommand(bArr, 54);
        } catch (Exception e) {
            Log2.tag("Quavalor").error("screenOff: e = %s", e.getMessage());
        }
    }

    @Override // app.device.DeviceBase
    public final void setTimeZone(String str) {
        // An empty zone id is rejected locally and leaves the result at -1. A non-zero result is
        // logged, not thrown.
        Log2.tag("Quavalor").verbose(CommonUtils.concatPair("setTimeZone: ", str));
        try {
            getRdmService();
            QuavalorManager manager = QuavalorApi.manager;
            boolean connected = manager.isQuavalorServiceAvailable();
            int result = -1;
            if (connected) {
                if (TextUtils.isEmpty(str)) {
                    Log.e("QuavalorManager", "setDeviceTimeZone: 时区ID不能为空");
                } else {
                    try {
                        result = ((RdmServiceProxy) manager.owner).setTimeZone(str);
                    } catch (RemoteException e) {
                        QuavalorManager.logRemoteException("setDeviceTimeZone", e);
                    }
                }
            }
            if (result != 0) {
                Log2.tag("Quavalor").error("setTimeZone: e = non-zero return code %s", result);
            }
        } catch (Exception e) {
            Log2.tag("Quavalor").error("setTimeZone: e = %s", e.getMessage());
        }
    }

    @Override // app.device.DeviceBase
    public final void disconnect() {
        Log2.tag("Quavalor").verbose("destroy");
        // The context is cleared only when a service was set, so an instance that never had a
        // service keeps its context.
        if (this.rdmService != null) {
            this.rdmService = null;
            this.context = null;
        }
    }

    @Override // app.device.DeviceBase
    public final boolean takeScreenshot() {
        Log2.tag("Quavalor").verbose("takeScreenshot: calling takeScreenshot");
        try {
            // The screenshot goes to screen.png at the external storage root. Any earlier file is
            // deleted first, so the exists check below reflects only this call.
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory != null) {
                String screenPath = externalStorageDirectory.getPath() + File.separator + "screen.png";
                File file = new File(screenPath);
                if (file.exists()) {
                    file.delete();
                }
                getRdmService();
                QuavalorManager manager = QuavalorApi.manager;
                boolean connected = manager.isQuavalorServiceAvailable();
                int screenshotResult = -1;
                if (connected) {
                    String target = TextUtils.isEmpty(screenPath) ? "/sdcard/Screenshot.png" : screenPath;
                    try {
                        screenshotResult = ((RdmServiceProxy) manager.owner).takeScreenshot(target);
                    } catch (RemoteException e) {
                        QuavalorManager.logRemoteException("takeScreenshot", e);
                    }
                }
                Log2.tag("Quavalor").verbose("takeScreenshot: called shotScreen: %s", screenPath);
                // Success needs both a zero result and the file on disk. A DelayedAction for the
                // path is then posted to run 5000 ms later on a Handler for the calling thread.
                // That thread needs a Looper; without one, the Handler constructor throws and the
                // method returns false.
                if (file.exists() && screenshotResult == 0) {
                    new Handler().postDelayed(new DelayedAction(screenPath, 1), 5000L);
                    return true;
                }
                Log2.tag("Quavalor").error("takeScreenshot: failed to save file, return code is %s.", Integer.valueOf(screenshotResult));
                return false;
            }
            Log2.tag("Quavalor").error("takeScreenshot: unable to get screenshot path");
            return false;
        } catch (Exception e) {
            Log2.tag("Quavalor").error("takeScreenshot: e = %s", e.getMessage());
            return false;
        }
    }

    @Override // app.device.DeviceBase
    public final void setTime(LocalDateTime localDateTime) {
        Log2.tag("Quavalor").verbose("setTime: " + DateTimeFormats.DEFAULT.print(localDateTime));
        try {
            getRdmService();
            // Joda's toDateTime reads the local time in the default time zone before it is
            // converted to epoch milliseconds.
            long millis = localDateTime.toDateTime().getMillis();
            QuavalorManager manager = QuavalorApi.manager;
            boolean connected = manager.isQuavalorServiceAvailable();
            int setDate = -1;
            if (connected) {
                try {
                    setDate = ((RdmServiceProxy) manager.owner).setDateTime(millis);
                } catch (RemoteException e) {
                    QuavalorManager.logRemoteException("setDeviceDateTimeByMillis", e);
                }
            }
            if (setDate != 0) {
                Log2.tag("Quavalor").error("setTime: e = non-zero return code %s", setDate);
            }
        } catch (Exception e) {
            Log2.tag("Quavalor").error("setTime: e = %s", e.getMessage());
        }
    }

    @Override // app.device.DeviceBase
    public final void setDeviceOrientation(int i) {
        Log2.tag("Quavalor").verbose("setDeviceOrientation: setting device orientation");
        boolean rotated = false;
        try {
            getRdmService();
            QuavalorManager manager = QuavalorApi.manager;
            if (manager.isQuavalorServiceAvailable()) {
                // Only 0, 90, 180 and 270 are passed to the service. Any other angle, an
                // unavailable service or a RemoteException leaves rotated false. The exception
                // thrown below is caught and logged, so callers never see it.
                if (i != 0 && i != 90 && i != 180 && i != 270) {
                    Log.e("QuavalorManager", "setScreenRotation: 不支持的旋转角度：" + i);
                } else {
                    try {
                        ((RdmServiceProxy) manager.owner).setScreenRotation(i);
                        rotated = true;
                    } catch (RemoteException e) {
                        QuavalorManager.logRemoteException("setScreenRotation", e);
                    }
                }
            }
            if (!rotated) {
                throw new Exception("Failed to set orientation: %s" + i);
            }
        } catch (Exception e2) {
            Log2.tag("Quavalor").error("setDeviceOrientation: e = %s", e2.getMessage());
        }
    }

    @Override // app.device.DeviceBase
    public final void setAutoStart() {
        Log2.tag("Quavalor").verbose("setAutoStart: setting auto start");
        try {
            getRdmService();
            // Registers this app's own package for auto start. A non-zero result is thrown into
            // the catch below, where it is only logged.
            String packageName = LicenceState.getPackageName(this.context);
            QuavalorManager manager = QuavalorApi.manager;
            boolean connected = manager.isQuavalorServiceAvailable();
            int installWhiteApp = -1;
            if (connected) {
                if (TextUtils.isEmpty(packageName)) {
                    Log.e("QuavalorManager", "setAppAutoStart: 包名不能为空");
                } else {
                    try {
                        installWhiteApp = ((RdmServiceProxy) manager.owner).setAppAutoStart(packageName);
                    } catch (RemoteException e) {
                        QuavalorManager.logRemoteException("setAppAutoStart", e);
                    }
                }
            }
            if (installWhiteApp != 0) {
                throw new Exception("Non-zero return code: " + installWhiteApp);
            }
        } catch (Exception e) {
            Log2.tag("Quavalor").error("setAutoStart: e = %s", e.getMessage());
        }
    }

    /**
     * Readiness check that every operation calls. It throws while rdmService is null and otherwise
     * returns it.
     */
    public final QuavalorApi getRdmService() throws Exception {
        QuavalorApi service = this.rdmService;
        if (service != null) {
            return service;
        }
        throw new Exception("RDM service not ready");
    }

    /**
     * rdmService stays null here, so every operation fails until something assigns it.
     */
    public QuavalorDeviceService(Context context) {
        super(context);
    }
}
