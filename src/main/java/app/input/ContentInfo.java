/*
 * Read-only view of committed content, plus a step that requests read permission for its URI.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;

public interface ContentInfo {
    ClipDescription getDescription();
    Object unwrap();
    Uri getContentUri();
    void requestPermission2();
    Uri getLinkUri();
}
