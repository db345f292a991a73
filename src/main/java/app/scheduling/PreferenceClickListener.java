package app.scheduling;

import android.preference.Preference;

import de.greenrobot.event.EventBus;
import events.PreferenceActionEvent;
import events.PreferenceCommandEvent;

/**
 * Click handler that posts PreferenceActionEvent when kind is 0 and PreferenceCommandEvent for any
 * other kind. It always returns true, which marks the click as handled.
 */
public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;

    public PreferenceClickListener(int i) {
        this.kind = i;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        int i = this.kind;
        if (i != 0) {
            int code = SettingsFragment.requestCode;
            EventBus.getDefault().post(new PreferenceCommandEvent());
            return true;
        }
        int code = SettingsFragment.requestCode;
        EventBus.getDefault().post(new PreferenceActionEvent());
        return true;
    }
}
