/*
 * Checks and records whether this display is licensed, one intent at a time on the IntentService
 * worker thread. When no email address is configured or the licence mode is 3, it revokes any
 * licence and stores the unlicensed fault without checking. A licensed, non-expired display skips
 * the check while within 15 days of its last check, once LicenceState.flag has been set. Otherwise
 * the local licence check decides the result, which is written to LicenceState, reflected in the
 * default fault and reported to the CMS. Shared static state in LicenceState is read and written
 * under the LicenceState.class lock.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;

import static uk.org.galrivio.log.Log2.tag;

public class LicenceService extends IntentService {
    public LicenceService() {
        super("LicenceService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Settings are reloaded on every intent so XmdsConfig.emailAddress reflects the current
        // preferences.
        XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(this),
                getApplicationContext(), false);

        // Captured before anything changes; it decides whether a revoke is needed and whether the
        // lease shortcut below can apply.
        boolean isLicensed = LicenceState.isLicensed(getApplicationContext());

        if (Strings.isNullOrEmpty(XmdsConfig.emailAddress)
                || LicenceState.getLicenceMode(getApplicationContext()) == 3) {
            tag("XFA:LicenceService").debug("Email address is empty, " +
                    "or we've been asked not to request");
            if (isLicensed) {
                tag("XFA:LicenceService").debug("Revoke existing licence without checking");
                LicenceState.setLicensed(getApplicationContext(), false, false);
            }
            // The same fault is stored at the end when a full check finds no licence.
            FaultManager.store(
                    new Fault(1000, "This display does not have a licence")
            );
            return;
        }

        // If we are licensed (not trial expired), still within 15 days of the lease date and
        // have already checked, then do nothing else
        if (isLicensed && !LicenceState.isTrialExpired(getApplicationContext())) {
            Context applicationContext = getApplicationContext();
            boolean withinLease;
            // The lock is the same one held when the flag and licensed state are written below.
            // Example: a last check 14 days ago gives a lease end 1 day ahead, so withinLease is
            // true; at 16 days it is false.
            synchronized (LicenceState.class) {
                Date now = new Date();
                Calendar leaseEnd = Calendar.getInstance();
                leaseEnd.setTime(LicenceState.getLastLicenseCheck(applicationContext));
                leaseEnd.add(Calendar.DATE, 15);
                withinLease = leaseEnd.getTime().after(now);
            }
            if (withinLease) {
                boolean gotTimeLicence;
                synchronized (LicenceState.class) {
                    // The flag is set true below after a full check completes, so the shortcut
                    // only applies once that has happened.
                    gotTimeLicence = LicenceState.flag;
                }
                if (gotTimeLicence) {
                    FaultManager.removeDefaultFault();
                    return;
                }
            }
        }

        // This result is logged, then overwritten by the local check; it survives only if that
        // check throws while the trial is not expired.
        boolean isLicenced = LicenceState.checkLicence(getApplicationContext(), false);

        tag("XFA:LicenceService").debug("Calling licence service with licence code %s, " +
                "currently %s", XmdsConfig.emailAddress, isLicenced ? "licenced" : "not licenced");

        LicenceVerifier.ensureInstallationId(getApplicationContext());
        try {
            isLicenced = LicenceVerifier.checkLocalLicence(getApplicationContext());
        } catch (Exception e) {
            tag("XFA:LicenceService").debug("Local Licence failed, e = %s", e.getMessage());

            // If we didn't get an answer and are out of the lease window,
            // revert back to no licence
            if (LicenceState.isTrialExpired(getApplicationContext())) {
                tag("XFA:LicenceService").debug("We are outside the lease window so setting has " +
                        "licence to false");
                isLicenced = false;
            }
        }
        tag("XFA:LicenceService").debug("%s after local check", isLicenced ?
                "licenced" : "not licenced");

        // The flag and the licensed state are written under separate acquisitions of the
        // LicenceState.class lock.
        synchronized (LicenceState.class) {
            LicenceState.flag = true;
        }
        Context applicationContext = getApplicationContext();
        synchronized (LicenceState.class) {
            LicenceState.setLicensed(applicationContext, isLicenced, true);
        }

        // The fault follows the state read back from LicenceState after setLicensed, not the local
        // variable.
        if (LicenceState.isLicensed(getApplicationContext())) {
            FaultManager.removeDefaultFault();
        } else {
            FaultManager.store(
                    new Fault(
                            1000,
                            "This display does not have a licence"));
        }

        // Report the result
        try {
            JSONObject jsonResult = new JSONObject();
            if (isLicenced) {
                jsonResult.put("licenceResult", "Licensed fully");
            } else {
                // licenceLabel must be non-null here. Trial reports also carry the days remaining.
                if (LicenceState.licenceLabel.equals("trial")) {
                    jsonResult.put("licenceResult", "Trial");
                    jsonResult.put("trialDaysRemaining",
                            LicenceState.getTrialDaysLeft(getApplicationContext()));
                } else {
                    jsonResult.put("licenceResult", "Not licenced");
                }
            }
            // The report is handed to ErrorReporter2 for submission; licence state and faults are
            // already updated by this point.
            XmdsTask submitTask = new XmdsTask(getApplicationContext(), jsonResult);
            ErrorReporter2.submitXmdsTask(submitTask);
        } catch (JSONException e) {
            tag("XFA:LicenceService").error("LicenceCheckEvent: Unable to get install details: %s",
                    e.getMessage());
        }
    }
}
