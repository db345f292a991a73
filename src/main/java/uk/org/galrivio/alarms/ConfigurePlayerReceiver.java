/*
 * Applies CMS connection settings sent as intent extras, but only while no server address is
 * configured. Non-empty extras are written to the default shared preferences, and the
 * configuration is then reloaded from them.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;

public class ConfigurePlayerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log2.tag(ConfigurePlayerReceiver.class.getSimpleName()).info("onReceive");

        // configure and reregister.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (Strings.isNullOrEmpty(XmdsConfig.serverAddress)) {
            SharedPreferences.Editor prefsEditor = mPrefs.edit();

            // look for cms address and key in the intent extras
            String cmsAddress = intent.getStringExtra("cmsAddress");
            String cmsKey = intent.getStringExtra("cmsKey");
            String hardwareKey = intent.getStringExtra("hardwareKey");
            String licenceCode = intent.getStringExtra("licenceKey");

            // Address and key are stored only as a pair; if either is null or empty, neither is
            // written.
            if (!(Strings.isNullOrEmpty(cmsAddress) || Strings.isNullOrEmpty(cmsKey))) {
                prefsEditor.putString("serverAddress", cmsAddress);
                prefsEditor.putString("serverKey", cmsKey);
            }

            if (!Strings.isNullOrEmpty(hardwareKey))
                prefsEditor.putString("hardwareKey", hardwareKey);

            // The licenceKey extra is stored under the emailAddress preference key.
            if (!Strings.isNullOrEmpty(licenceCode))
                prefsEditor.putString("emailAddress", licenceCode);

            // commit writes synchronously, so the loadSettings call below reads the values just
            // stored.
            prefsEditor.commit();

            XmdsConfig.loadSettings(mPrefs, context, true);
        }
    }
}
