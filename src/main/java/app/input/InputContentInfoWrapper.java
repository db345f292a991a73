/*
 * Adapts the platform InputContentInfo to ContentInfo, with each method delegating to the wrapped
 * instance. The platform class exists from API 25, and CommitContentConnection checks that level
 * before wrapping.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoWrapper implements ContentInfo {
    public final InputContentInfo info;

    /**
     * The argument must be an InputContentInfo, or the cast throws ClassCastException.
     */
    public InputContentInfoWrapper(Object inputContentInfo) {
        this.info = (InputContentInfo) inputContentInfo;
    }

    public InputContentInfoWrapper(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(contentUri, description, linkUri);
    }

    @Override public final ClipDescription getDescription() {
        return this.info.getDescription();
    }

    /**
     * Returns the wrapped object itself, which commitContentToIme stores in the extras bundle as a
     * Parcelable.
     */
    @Override public final Object unwrap() {
        return this.info;
    }

    @Override public final Uri getContentUri() {
        return this.info.getContentUri();
    }

    @Override public final void requestPermission2() {
        this.info.requestPermission();
    }

    @Override public final Uri getLinkUri() {
        return this.info.getLinkUri();
    }

}
