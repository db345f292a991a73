/*
 * Handles two preference changes, chosen by mode. Mode 0 clears the licence when the address
 * changes, and other modes reschedule a repeating broadcast to LicenceServiceReceiver when the
 * interval changes. The change is always accepted.
 */
package app.scheduling;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import java.util.Calendar;

import scheduling.SettingsFragment;

import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener {
  public final int mode;
  public final SettingsFragment owner;

  public SettingsChangeListener(SettingsFragment owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    switch (mode) {
      case 0: {
        Fragment ctx = owner;

        // The comparison ignores case, so re-entering the same address in different case keeps the
        // licence.
        if (!newValue.toString().equalsIgnoreCase(XmdsConfig.emailAddress)) {
          Log2.tag("XFA:SettingsFragment").info("Licence code changed, setting licence to false");

          LicenceState.setLicensed(ctx.getActivity(), false, false);
        }
        break;
      }
      default: {
        Fragment ctx = owner;

        // The value is read as seconds: "300" becomes 300000 and triggers rescheduling only if it
        // differs from collectInterval. Non-numeric text throws from parseInt.
        if (Integer.parseInt(newValue.toString()) * 1000 != XmdsConfig.collectInterval) {
          Intent alarmIntent = new Intent(ctx.getActivity(), LicenceServiceReceiver.class);

          PendingIntent p = PendingIntent.getBroadcast(ctx.getActivity(), 0, alarmIntent, 0x8000000 | 0x4000000);
          AlarmManager alarmManager = (AlarmManager) ctx.getActivity().getSystemService(Context.ALARM_SERVICE);
          // The alarm first fires now and then repeats every interval on wall-clock time without
          // waking the device.
          alarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), Integer.parseInt(newValue.toString()) * 1000L, p);
        }
      }
    }
    return true;
  }
}
