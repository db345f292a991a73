/*
 * Dialog fragment that shows the status report and licence error text from infoStatus, which must
 * be assigned before creation for text to appear. onCreateDialog fills the two text views and
 * starts a timer whose task posts refreshRunnable to the UI thread. onStart attaches the I-key
 * listener. Destroying the view or dismissing cancels the timer and sets the dismissed flag that
 * the task checks.
 */
package app.scheduling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.signage.lab.R;

import app.stat.LogWriter;
import app.tasks.ExpiryTask;
import sync.ContentSyncer;
import java.util.Timer;
import uk.org.galrivio.xmds.ErrorReporter2;

public class InfoScreenDialog extends DialogFragment {
    /**
     * Read by the timer task on a background thread, which stops posting refreshes once it is set.
     */
    public boolean dismissed = false;
    public ContentSyncer infoStatus = null;
    public TextView messageView = null;
    public TextView errorView = null;
    /**
     * Optional; it runs on each dismissal after the timer stops and infoStatus is cleared.
     */
    public InfoScreenListener onDismissCallback;
    public Timer timer = null;
    public final ExpiryTask refreshRunnable = new ExpiryTask(this, 22);

    public InfoScreenDialog() {
    }

    @Override
    public final void onDestroyView() {
        this.dismissed = true;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        super.onDestroyView();
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        this.dismissed = true;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        // Clearing the syncer makes a timer task that is already running skip its refresh.
        this.infoStatus = null;
        if (this.onDismissCallback != null) {
            this.onDismissCallback.run();
        }

        super.onDismiss(dialogInterface);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle bundle) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final View view = this.getActivity().getLayoutInflater().inflate(R.layout.infoscreen_dialog, null);
        builder.setView(view).setTitle(R.string.infoscreen_dialog_heading);
        try {
            this.messageView = (TextView) view.findViewById(R.id.infoscreen_text);
            this.errorView = (TextView) view.findViewById(R.id.infoscreen_error_text);
            if (this.infoStatus != null) {
                this.messageView.setText(this.infoStatus.getStatusReport());
                this.errorView.setText(this.infoStatus.getLicenceErrorMessage());
            }
        } catch (NullPointerException ex) {
            // A text view missing from the layout is logged, and the dialog still opens without
            // initial text.
            final LogWriter logWriter = new LogWriter(this.getActivity().getApplicationContext(), "XFA:InfoScreenDialog", "NullPointer setting up info screen - must be one of the text views");
            ErrorReporter2.dispatchLog(logWriter, true);
        }
        builder.setNegativeButton("Close", new DismissClickListener2());
        // Refresh the info text every ten seconds while the dialog is shown.
        this.timer = new Timer();
        // Delay 0 requests the first refresh immediately.
        this.timer.schedule(new InfoScreenRefreshTask(this), 0L, 10000L);
        return builder.create();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (this.getDialog() != null) {
            this.getDialog().setOnKeyListener(new BackKeyListener(this));
        }
    }

}
