package scheduling;

import de.greenrobot.event.EventBus;

import app.dataconnector.EventSource;
import events.ExecuteActionEvent;

/**
 * Hands a matched interactive action to the display manager through the bus. kind is 1 for a
 * touch and 2 for a key press.
 */
public final class ActionRunnable implements Runnable {
    public final EventSource action;
    public final int kind;

    public ActionRunnable(EventSource action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only action is posted and kind is left out, so subscribers cannot tell a touch from a
        // key press.
        EventBus.getDefault().post(new ExecuteActionEvent(this.action));
    }
}
