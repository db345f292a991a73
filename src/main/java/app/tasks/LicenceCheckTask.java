/*
 * Runs a manual licence check in the background for the email entered in LicenceCheckActivity,
 * then reports the result to that activity. doInBackground saves the email, reloads the settings,
 * asks the local licence verifier and records the outcome in LicenceState, choosing an error
 * message when unlicensed. onPostExecute and onCancelled run on the UI thread and clear
 * activity.presenter, so a new click can start another check, then update the licence state view.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.signage.lab.R;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.LicenceVerifier;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Licence checking task.
 */
public final class LicenceCheckTask extends AsyncTask<Void, Void, Boolean> {
    public final LicenceCheckActivity activity;
    public final String email;
    /**
     * Set only when the check fails and read only in onPostExecute on failure.
     */
    public String errorMessage;

    public LicenceCheckTask(LicenceCheckActivity activity, final String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public Boolean doInBackground(Void[] params) {
        Context c_app = activity.getApplicationContext();
        // This earlier state is used only for the log line below.
        boolean licenced = LicenceState.checkLicence(c_app, false);
        Log2.tag("LicenceCheckActivity").debug("Starting manual licence check with email address %s, display is %s",
                email, licenced ? "licenced" : "not licenced");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("emailAddress", email);
        // apply() updates the in-memory preferences at once, so loadSettings sees the new email
        // before the licence check.
        editor.apply();
        // Reload the settings
        XmdsConfig.loadSettings(sharedPreferences, activity.getApplicationContext(), true);
        boolean licensed;
        // Runs before the local check so that the verifier has an installation id to work with.
        LicenceVerifier.ensureInstallationId(activity.getApplicationContext());
        // The licence service decides; any exception counts as unlicensed.
        try {
            licensed = LicenceVerifier.checkLocalLicence(activity.getApplicationContext());
        } catch (Exception e) {
            Log2.tag("LicenceCheckActivity").error("Local Licence failed, e = %s", e.getMessage());
            licensed = false;
        }

        Context c_app1 = activity.getApplicationContext();
        // Locks on the class object so this write is serialised with any other code that
        // synchronises on LicenceState.class.
        synchronized (LicenceState.class) {
            LicenceState.setLicensed(c_app1, licensed, true);
        }
        if (!licensed) {
            // The message depends on the current licence label: "trial" gets the trial text, any
            // other label the post-trial text.
            if (LicenceState.licenceLabel.equals("trial")) {
                errorMessage = activity.getString(R.string.licence_dialog_failed_trial);
            } else {
                errorMessage = activity.getString(R.string.licence_dialog_failed_post_trial);
            }
        }
        return licensed;
    }

    @Override
    public void onCancelled() {
        LicenceCheckActivity activity = this.activity;
        activity.presenter = null;
        // A cancelled check is shown as not running and not successful.
        activity.showLicenceState(false, false);
    }

    @Override
    public void onPostExecute(final Boolean success) {
        LicenceCheckActivity activity = this.activity;
        activity.presenter = null;
        activity.showLicenceState(false, success);
        // On success the activity's statusTask runs 1500 ms later on a Handler bound to this UI
        // thread; on failure the error is shown on the input field and it gets focus.
        if (success) {
            // Finish the activity in a moment
            new Handler().postDelayed(activity.statusTask, 1500);
            return;
        }
        activity.licenceCodeInput.setError(errorMessage);
        activity.licenceCodeInput.requestFocus();
    }
}
