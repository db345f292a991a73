/*
 * Forwards log messages from the LogTree pipeline to ErrorReporter2 as LogWriter entries. Which
 * messages are sent depends on their priority and the verbose setting in XmdsConfig.
 */
package uk.org.galrivio.log;

import android.content.Context;

import app.stat.LogWriter;

import uk.org.galrivio.xmds.ErrorReporter2;

import uk.org.galrivio.xmds.XmdsConfig;

public final class XmdsLogTree extends LogTree {
    public final Context context;

    public XmdsLogTree(Context context) {
        this.context = context;
    }

    @Override
    public final void log(String tag, int priority, String message) {
        Context context = this.context;
        // Warn, error and assert (5 and up) are always sent at level 1. Debug and info (3 and 4)
        // are sent at level 2 only when verbose logging is on, and verbose (2) is never sent.
        if (priority >= 5) {
            ErrorReporter2.dispatchLog(new LogWriter(context, 1, tag, message), false);
        } else if (priority >= 3 && XmdsConfig.isLogVerbose()) {
            ErrorReporter2.dispatchLog(new LogWriter(context, 2, tag, message), false);
        }
    }
}
