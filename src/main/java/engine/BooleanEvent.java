/*
 * Sends the new skip-silence flag to each Player listener when a ListenerSet dispatches this
 * event.
 */
package engine;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class BooleanEvent implements ListenerSet.Event<Player.Listener> {
	public final boolean enabled;

	public BooleanEvent(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void invoke(Player.Listener listener) {
		listener.onSkipSilenceEnabledChanged(this.enabled);
	}
}
