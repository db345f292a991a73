/*
 * Timer task that posts the dialog's refresh runnable to the UI thread while the dialog is open
 * and has a syncer.
 */
package app.scheduling;

import java.util.TimerTask;

public final class InfoScreenRefreshTask extends TimerTask {
    public final InfoScreenDialog owner;

    public InfoScreenRefreshTask(InfoScreenDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            if (!owner.dismissed && owner.infoStatus != null) {
                owner.getActivity().runOnUiThread(owner.refreshRunnable);
            }
        }
        catch (NullPointerException ex) {
            // With no activity attached, the NullPointerException just skips this tick.
            return;
        }
    }
}
