/*
 * Maps system UI visibility changes to the player UI: the fully visible value shows it, and low
 * profile or hidden navigation hides it, with the second argument true in both cases.
 */
package app.scheduling;

import android.view.View;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;

/**
 * Shows or hides the player UI when the system UI visibility changes.
 */
public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final Player player;

    public SystemUiVisibilityListener(Player player) {
        this.player = player;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Player p = player;

        Log2.tag("XFA:Player").verbose("setOnSystemUiVisibilityChangeListener: %s", visibility);

        // Matches exact values only, so low profile and hidden navigation together (3) fall
        // through and are only logged.
        switch (visibility) {

            case View.SYSTEM_UI_FLAG_VISIBLE:
                p.setUiVisibility(true, true);
                break;

            case View.SYSTEM_UI_FLAG_LOW_PROFILE:
            case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                p.setUiVisibility(false, true);
                break;
        }
    }
}
