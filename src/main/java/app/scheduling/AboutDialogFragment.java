/*
 * Builds the About dialog. It inflates a custom layout, fills the header with the app name,
 * version name and version code, and adds a Close button that dismisses the dialog.
 */
package app.scheduling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.signage.lab.R;

import uk.org.galrivio.xmds.LicenceState;

public class AboutDialogFragment extends DialogFragment {
    public AboutDialogFragment() {}

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with a null parent because the dialog builder attaches it to the
        // dialog.
        View dialogView = inflater.inflate(R.layout.aboutscreen_dialog, null);

        builder.setView(dialogView).setTitle(R.string.about_dialog_heading);

        TextView header = (TextView) dialogView.findViewById(R.id.aboutscreen_dialog_header);
        // For example, version name 2.1 and version code 105 give the header "<app name> 2.1
        // R105".
        header.setText(getResources().getString(R.string.app_name) + " " + LicenceState.getVersionName(getActivity()) + " R" + LicenceState.getVersionCode(getActivity()));

        // Add action buttons
        builder.setNegativeButton("Close", new DismissClickListener());

        return builder.create();
    }

    public AboutDialogFragment(int i) {}
}
