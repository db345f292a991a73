/*
 * Sends content that an input method commits through Dispatcher before the wrapped connection sees
 * it. commitContent wraps the platform InputContentInfo in an InputContentEvent, and returns true
 * if Dispatcher.commitContentToIme reports that the content was fully received; otherwise the
 * wrapped connection handles the call unchanged.
 */
package app.input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.scheduling.InputContentEvent;

public final class CommitContentConnection extends InputConnectionWrapper {
    public final Dispatcher dispatcher;

    public CommitContentConnection(InputConnection ic, Dispatcher listener) {
        super(ic, false);

        this.dispatcher = listener;
    }

    @Override public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // A null info or an API level below 25 gives a null event, which commitContentToIme
        // rejects at once, so the call falls through to the wrapped connection.
        InputContentEvent ice = inputContentInfo == null || Build.VERSION.SDK_INT < 25
            ? null
            : new InputContentEvent(
                new InputContentInfoWrapper(inputContentInfo),
                11
            );

        return this.dispatcher.commitContentToIme(ice, flags, opts) ? true : super.commitContent(inputContentInfo, flags, opts);
    }

}
