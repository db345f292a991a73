/*
 * Starts or refreshes the player when it receives a broadcast. It reloads the stored settings and,
 * when no server address is set, saves any CMS settings carried as intent extras. It then
 * refreshes the device controller and opens the app's launch activity, unless the player was
 * recently active and nothing new was saved.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import app.device.ResourceCache;
import app.device.DeviceUtils;
import app.device.DeviceBase;

import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;

public class StartPlayerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // configure and reregister.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Loading first fills XmdsConfig from the stored preferences, so the empty-address check
        // below sees saved values, not only defaults.
        XmdsConfig.loadSettings(mPrefs, context, false);
        boolean shouldRefresh = false;

        if (Strings.isNullOrEmpty(XmdsConfig.serverAddress)) {
            SharedPreferences.Editor prefsEditor = mPrefs.edit();

            // Load settings from a configuration broadcast and persist them for future
            String cmsAddress = intent.getStringExtra("cmsAddress");
            String cmsKey = intent.getStringExtra("cmsKey");
            String hardwareKey = intent.getStringExtra("hardwareKey");
            String licenceCode = intent.getStringExtra("licenceKey");

            // Address and key are kept only as a pair. Each saved value sets shouldRefresh, so the
            // player is relaunched even when recently active.
            if (!(Strings.isNullOrEmpty(cmsAddress) || Strings.isNullOrEmpty(cmsKey))) {
                prefsEditor.putString("serverAddress", cmsAddress);
                prefsEditor.putString("serverKey", cmsKey);
                shouldRefresh = true;
            }

            if (!Strings.isNullOrEmpty(hardwareKey)) {
                prefsEditor.putString("hardwareKey", hardwareKey);
                shouldRefresh = true;
            }

            if (!Strings.isNullOrEmpty(licenceCode)) {
                prefsEditor.putString("emailAddress", licenceCode);
                shouldRefresh = true;
            }

            prefsEditor.commit();

            XmdsConfig.loadSettings(mPrefs, context, true);
        }

        // With nothing saved, a recently active player is left alone; otherwise the controller
        // refresh runs before the activity start.
        if (!Xibo.isRecentlyActive() || shouldRefresh) {
            // Request a refresh now
            ResourceCache controller = DeviceUtils.getController(context.getApplicationContext());
            context.getPackageName();
            ((DeviceBase) controller).refresh();
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
