/*
 * Turns a settings preference click into an EventBus request: kind 0 asks for a root CA check and
 * any other kind asks for a config backup.
 */
package app.scheduling;

import android.preference.Preference;

import de.greenrobot.event.EventBus;
import scheduling.SettingsFragment;
import events.CheckLeRootCaEvent;
import events.BackupConfigEvent;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;

    public PreferenceClickListener(int i) {
        this.kind = i;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // Both paths return true, telling the preference framework the click was handled.
        int i = this.kind;
        if (i != 0) {
            int code = SettingsFragment.DEFAULT_VALUE;
            EventBus.getDefault().post(new BackupConfigEvent());
            return true;
        }
        int code = SettingsFragment.DEFAULT_VALUE;
        EventBus.getDefault().post(new CheckLeRootCaEvent());
        return true;
    }
}
