/*
 * Posts a new CheckSuEvent on the default EventBus on every click of the attached preference and
 * reports the click as consumed.
 */
package app.scheduling;

import de.greenrobot.event.EventBus;
import android.preference.Preference;

import events.CheckSuEvent;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(Preference it) {
        CheckSuEvent event = new CheckSuEvent();
        EventBus.getDefault().post(event);

        return true;  // Event handled
    }
}
