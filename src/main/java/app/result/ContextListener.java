package app.result;

import android.content.Context;

import app.state.ContextState;

/**
 * Implementations receive the context and the current ContextState together in one call.
 */
public interface ContextListener {
    /**
     * @param context Current context
     * @param mState  Current state
     */
    void attach(Context context, ContextState mState);
}
