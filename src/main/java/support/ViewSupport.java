/*
 * Static helpers that pass a snapshot's insets through ViewCompat, either to the view's own
 * handling or down its hierarchy, and wrap the returned insets in a new snapshot.
 */
package support;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Window insets passing for views.
 */
public abstract class ViewSupport {
    public static InsetsSnapshot applyToView(View view, InsetsSnapshot insets) {
        return new InsetsSnapshot(ViewCompat.onApplyWindowInsets(view, insets.impl));
    }

    public static InsetsSnapshot dispatchToChild(View view, InsetsSnapshot insets) {
        return new InsetsSnapshot(ViewCompat.dispatchApplyWindowInsets(view, insets.impl));
    }
}
