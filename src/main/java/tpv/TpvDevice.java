package tpv;

import android.content.Context;
import android.os.Environment;

import app.device.DeviceBase;
import app.tasks.BackgroundRunnable;

import java.io.File;

/**
 * Philips/TPV screen: the system updater installs an APK copied where it can read it
 * (BackgroundRunnable kind 4).
 */
public final class TpvDevice extends DeviceBase {
    public TpvDevice(Context context) {
        super(context);
    }

    @Override
    public void installApk(File file, boolean isFirst) {
        // The destination always has the same file name, update.apk, in the app's own downloads
        // folder.
        File update = new File(this.baseContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // The copy and handover run on a new thread, so installApk returns before the updater sees
        // the file.
        new Thread(new BackgroundRunnable(this, 4, file, update)).start();
    }
}
