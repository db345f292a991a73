package app.tasks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * OnAnimationEndListener that sets the visibility of the scroll view or the progress view at the end of the
 * animation.
 *
 * @see Animator.AnimatorListener
 */
public final class ViewVisibilityListener extends AnimatorListenerAdapter {
    /**
     * A kind of 0 targets the scroll view and any other value targets the progress view.
     */
    public final int kind;
    public final int visibility;
    public final LicenceCheckActivity activity;

    /**
     * Constructor.
     *
     * @param activity the activity
     * @param visibility the visibility state
     * @param kind 0 for the scroll view, otherwise the progress view
     */
    public ViewVisibilityListener(LicenceCheckActivity activity, final int visibility, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.visibility = visibility;
    }

    /**
     * Visibility changes only when the animation ends, so the view keeps its previous state while
     * the animation runs.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 0: {
                final LicenceCheckActivity activity = this.activity;
                // visibility goes straight to setVisibility, so it must be one of the View
                // visibility constants.
                activity.scrollView.setVisibility(visibility);
            }
            break;

            default: {
                final LicenceCheckActivity activity = this.activity;
                activity.progressView.setVisibility(visibility);
            }
        }
    }
}
