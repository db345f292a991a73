package app.tasks;

import android.view.View;

import com.google.common.base.Strings;
import com.signage.lab.R;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * OnClickListener encapsulating the click handling of the licence activation.
 *
 * @see android.view.View.OnClickListener
 */
public final class LicenceClickListener implements View.OnClickListener {
    public final int action;
    public final LicenceCheckActivity activity;

    /**
     * Constructor
     *
     * @param activity the activity
     * @param action   the action to perform
     */
    public LicenceClickListener(LicenceCheckActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final LicenceCheckActivity activity = this.activity;
        // Action 0 runs the licence check and every other action closes the activity. Placing
        // default first does not change which values reach case 0.
        switch (action) {
            default: {
                int flags = LicenceCheckActivity.NO_FLAG;
                // Close the activity
                activity.finish();
            }
            break;
            case 0: {
                // Ignore clicks while a check is running
                if (activity.presenter != null) {
                    break;
                }
                // Reset errors
                activity.licenceCodeInput.setError(null);

                // Store values at the moment the save button is pressed.
                String email = activity.licenceCodeInput.getText().toString();
                boolean emptyField = false;
                View focusView = null;

                // Check that an email was entered.
                if (Strings.isNullOrEmpty(email)) {
                    activity.licenceCodeInput.setError(activity.getString(R.string.wizard_error_field_required));
                    focusView = activity.licenceCodeInput;
                    emptyField = true;
                }

                if (emptyField) {
                    // There was an error; don't save values, just focus the first
                    // form field with an error.
                    focusView.requestFocus();
                    break;
                }

                // Show a progress spinner, and kick off a background task to perform
                // the licence check.
                activity.showLicenceState(true, false);
                // presenter is set before execute, so a second click during the check hits the
                // guard above.
                activity.presenter = new LicenceCheckTask(activity, email);
                activity.presenter.execute((Void) null);
            }
            break;
        }
    }
}
