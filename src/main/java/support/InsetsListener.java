package support;

import android.view.View;

/**
 * Applies window insets to a view.
 */
public interface InsetsListener {
    /**
     * Returns the insets to pass on, either the given ones or a replacement.
     */
    InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets);
}
