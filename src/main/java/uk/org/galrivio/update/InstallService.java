/*
 * Installs an APK file named in the intent, running on IntentService's worker thread and building
 * a progress text as it goes. Each check (intent present, location given, location not already
 * recorded, file exists) throws to abort with its own message. The location is recorded before
 * installApk is called, so the same path is rejected on later runs even if that install fails. The
 * collected text is stored in the static installMessage.
 */
package uk.org.galrivio.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.signage.lab.R;

import holder.TypedHolder;

import app.device.DeviceUtils;

import java.io.File;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

public class InstallService extends IntentService {
    /**
     * Static, so it keeps the last run's text between intents. Each run starts its text with this
     * value and then replaces it, so the text grows with every run.
     */
    public static String installMessage = "";

    public InstallService() {
        super("UpdateService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Log2.tag("XFA:UpdateService").debug("onHandleIntent: Install service started.");
        StringBuilder resultMessage = new StringBuilder();
        resultMessage.append(installMessage).append("\n");
        Context context = this.getApplicationContext();
        resultMessage.append(context.getString(R.string.install_service_started)).append("\n");

        try {
            if (intent == null)
                throw new Exception("Update intent is empty");

            String location = intent.getStringExtra("apkLocation");
            // Defaults to 0 when the extra is missing, which counts as a downgrade whenever the
            // current version code is 0 or more.
            int versionCode = intent.getIntExtra("apkVersionCode", 0);
            Log2.tag("XFA:UpdateService").debug("onHandleIntent: APK Location is %s, code is %s", location, versionCode);
            if (location == null || location.isEmpty())
                throw new Exception("The Player has not provided an APK file to install.");
            if (TypedHolder.isApkLocationRecorded(getApplicationContext(), location))
                throw new Exception("APK already installed");

            resultMessage.append("Not already installed.").append("\n");

            File apkFile = new File(location);
            if (!apkFile.exists())
                throw new Exception("Provided APK does not exist");

            TypedHolder.recordInstall(getApplicationContext(), location);
            // An equal code also counts as a downgrade; for example, 300 against a current 300
            // gives true.
            boolean downgrade = versionCode <= LicenceState.getVersionCode(getApplicationContext());
            DeviceUtils.getManager(getApplicationContext()).installApk(apkFile, downgrade);
            resultMessage.append("Installed ").append(apkFile.getName());
        } catch (Exception e) {
            Log2.tag("XFA:UpdateService").error("onHandleIntent: Exception during installation/upgrade: %s. Progress message: %s", e.getMessage(), resultMessage.toString());
            // Only the exception message is appended, after the steps already recorded, so the
            // text shows how far the install got.
            resultMessage.append(e.getMessage());
        }

        installMessage = resultMessage.toString();
        Log2.tag("XFA:UpdateService").debug("onHandleIntent: Full message: %s", resultMessage.toString());
    }
}
