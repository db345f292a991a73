/*
 * Handles the password dialog's OK button. When the typed text matches the configured settings
 * password, it opens the screen that matches the dialog's menu choice from the host activity. A
 * wrong password or an unmatched choice does nothing.
 */
package app.scheduling;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.signage.lab.R;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.XmdsConfig;

public final class SettingsPasswordListener implements DialogInterface.OnClickListener {
   public final SettingsPasswordDialog dialog;
   public final EditText passwordField;

   public SettingsPasswordListener(SettingsPasswordDialog dialog, EditText passwordField) {
      this.dialog = dialog;
      this.passwordField = passwordField;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      String password = this.passwordField.getText().toString();
      // The cast assumes the dialog's listener is the Player activity, so any other ScreenCallback
      // would throw here.
      Player player = (Player)this.dialog.listener;
      // The comparison is exact and case-sensitive.
      if(password.equals(XmdsConfig.settingsPassword)) {
         if(this.dialog.menuChoice == R.id.settings) {
            player.startActivity(new Intent(player, SettingsActivity.class));
         } else if(this.dialog.menuChoice == R.id.licence_check) {
            player.startActivity(new Intent(player.getApplicationContext(), LicenceCheckActivity.class));
         } else if(this.dialog.menuChoice == R.id.connectWizard) {
            player.startActivity(new Intent(player.getApplicationContext(), ConfigActivity.class));
         } else if(this.dialog.menuChoice == R.id.system_menu) {
            // Schedules the heartbeat alarm with 900000 before opening the system settings, which
            // are started for a result with request code 0.
            HeartBeatReceiver.scheduleAlarm(player.getApplicationContext(), 900000);
            player.startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
         }
      }
   }
}
