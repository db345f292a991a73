/*
 * Runnable whose kind chooses what it does to the player's info screen. Kind 0 only clears the
 * dialog reference and the shown flag, and any other kind first dismisses a shown dialog that is
 * not yet dismissed and then clears the same state.
 */
package app.scheduling;

import uk.org.galrivio.player.Player;

public final class InfoScreenListener implements Runnable {

    public final int kind;
    public final Player player;

    public InfoScreenListener(Player player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        switch (kind) {

            case 0:
                player.infoScreenDialog = null;
                player.infoScreenShown = false;
                break;

            default:
                Player p = player;
                if (p.infoScreenShown) {
                    InfoScreenDialog dialog = p.infoScreenDialog;
                    if (dialog != null) {
                        // A dialog that is already dismissed leaves the player's fields unchanged.
                        if (!dialog.dismissed) {
                            dialog.dismiss();
                            p.infoScreenDialog = null;
                            p.infoScreenShown = false;
                        }
                    }
                }
                break;
        }
    }
}
