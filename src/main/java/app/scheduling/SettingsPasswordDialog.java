/*
 * Non-cancelable dialog fragment that asks for the settings password. OK hands the typed text and
 * menuChoice to SettingsPasswordListener, and Cancel dismisses the dialog. The hosting activity is
 * kept as listener on attach.
 */
package app.scheduling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.signage.lab.R;

public class SettingsPasswordDialog extends DialogFragment {
   /**
    * Compared with menu item ids by the OK listener to decide which screen to open, so it must be
    * assigned before OK is pressed.
    */
   public int menuChoice;
   public ScreenCallback listener;

   public SettingsPasswordDialog() {
   }

   @Override
   public final void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         // A host that does not implement ScreenCallback fails to attach with a ClassCastException
         // carrying the activity's description.
         this.listener = (ScreenCallback)activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
      }
   }

   @Override
   public final Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      View view = this.getActivity().getLayoutInflater().inflate(R.layout.settings_password_dialog, null);
      builder.setView(view);
      EditText passwordField = (EditText)view.findViewById(R.id.settings_password);
      builder.setTitle(R.string.password_text).setCancelable(false).setPositiveButton("OK", new SettingsPasswordListener(this, passwordField)).setNegativeButton("Cancel", new DismissClickListener());
      return builder.create();
   }

   public SettingsPasswordDialog(int choice) {
   }
}
