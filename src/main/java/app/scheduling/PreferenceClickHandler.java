package app.scheduling;

import de.greenrobot.event.EventBus;
import android.preference.Preference;

import events.PreferenceClickEvent;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(Preference it) {
        PreferenceClickEvent event = new PreferenceClickEvent();
        EventBus.getDefault().post(event);

        return true;  // Event handled
    }
}
