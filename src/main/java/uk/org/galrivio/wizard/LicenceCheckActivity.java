/*
 * Licence entry screen: it shows the stored email or code, whether the device is licensed or on
 * trial, and buttons to check or skip. onCreate wires two LicenceClickListener instances, told
 * apart by 0 and 1, and keeps references to the scroll, success and progress views.
 * showLicenceState fades those three views in and out, passing each target visibility to the
 * listener attached to its animation.
 */
package uk.org.galrivio.wizard;

import app.tasks.ExpiryTask;
import app.tasks.LicenceClickListener;
import app.tasks.ViewVisibilityListener;
import app.tasks.ProgressVisibilityListener;
import app.tasks.LicenceCheckTask;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.signage.lab.R;

import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

public class LicenceCheckActivity extends Activity {
    public static final int NO_FLAG = 0;
    public LicenceCheckTask presenter = null;
    public EditText licenceCodeInput;
    public View scrollView;
    public View successView;
    public View progressView;
    public final ExpiryTask statusTask = new ExpiryTask(this, 1);

    public LicenceCheckActivity() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_licence_check);
        this.licenceCodeInput = this.findViewById(R.id.wizard_licence_code);
        this.licenceCodeInput.setText(XmdsConfig.emailAddress);
        // When the CMS supplies the licence, the field stays read-only. Otherwise the CMS note is
        // hidden and the cursor is placed after the existing text, ready for editing.
        if (XmdsConfig.licenceProvidedByCms) {
            this.licenceCodeInput.setEnabled(false);
        } else {
            this.findViewById(R.id.wizard_licence_email_in_cms).setVisibility(View.GONE);
            Editable currentText = this.licenceCodeInput.getText();
            Selection.setSelection(currentText, currentText.length());
        }

        TextView existingLicence = this.findViewById(R.id.wizard_licence_existing_info);
        String stateText;
        if (LicenceState.isLicensed(this.getApplicationContext())) {
            // A trial is shown with the days left that LicenceState reports; any other label uses
            // the plain licensed text.
            if (LicenceState.licenceLabel.equals("trial")) {
                stateText = String.format(this.getApplicationContext().getString(R.string.licence_dialog_currentstate_trial), LicenceState.getTrialDaysLeft(this.getApplicationContext()));
            } else {
                stateText = this.getApplication().getString(R.string.licence_dialog_currentstate_licenced);
            }

            existingLicence.setVisibility(View.VISIBLE);
        } else {
            // The text is still set for an unlicensed device, even though the view is hidden.
            stateText = this.getApplication().getString(R.string.licence_dialog_currentstate_not_licenced);
            existingLicence.setVisibility(View.GONE);
        }

        existingLicence.setText(stateText);
        Button checkLicenceButton = this.findViewById(R.id.wizard_licence_button);
        checkLicenceButton.setOnClickListener(new LicenceClickListener(this, 0));
        Button skipLicenceButton = this.findViewById(R.id.wizard_licence_skip);
        skipLicenceButton.setOnClickListener(new LicenceClickListener(this, 1));
        this.scrollView = this.findViewById(R.id.licence_check_scroll);
        this.successView = this.findViewById(R.id.wizard_licence_success_message);
        this.progressView = this.findViewById(R.id.login_progress);
    }

    /**
     * Fades the views so that hideForms brings in progress, showSuccess brings in the success
     * message, and the form stays visible only when neither flag is set. For example, hideForms
     * true with showSuccess false fades the form and the success message out and fades progress
     * in.
     */
    public final void showLicenceState(final boolean hideForms, final boolean showSuccess) {
        // When both flags are true the form stays hidden, and both progress and success fade in.
        int scrollViewVisibility = !showSuccess && !hideForms ? View.VISIBLE : View.GONE;
        int progressViewVisibility = hideForms ? View.VISIBLE : View.GONE;
        // All three animations use the platform's short animation duration.
        int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.scrollView.animate().setDuration((long) shortAnimTime).alpha((float) (hideForms ? 0 : 1)).setListener(new ViewVisibilityListener(this, scrollViewVisibility, 0));
        this.successView.animate().setDuration(shortAnimTime).alpha((float) (showSuccess ? 1 : 0)).setListener(new ProgressVisibilityListener(this, showSuccess));
        // Progress visibility is set before its fade starts, so a fade-in is actually seen. The
        // form's visibility is not set here; it is only passed to its listener.
        this.progressView.setVisibility(progressViewVisibility);
        this.progressView.animate().setDuration(shortAnimTime).alpha((float) (hideForms ? 1 : 0)).setListener(new ViewVisibilityListener(this, progressViewVisibility, 1));
    }
}
