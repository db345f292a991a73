package app.scheduling;

import android.preference.Preference;

import events.PreferenceClickEvent;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(Preference it) {
        PreferenceClickEvent event = new PreferenceClickEvent();
        g4.d.b().e(event);

        return true;  // Event handled
    }
}
