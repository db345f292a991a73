package app.tasks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * OnAnimationEndListener that shows the success view if visible is true, and hides it otherwise.
 *
 * @see Animator.AnimatorListener
 * @see View#VISIBLE
 * @see View#GONE
 */
public final class ProgressVisibilityListener extends AnimatorListenerAdapter {
    public final boolean visible;
    public final LicenceCheckActivity activity;

    /**
     * Constructor.
     *
     * @param activity the activity
     * @param visible true to make the success view visible
     */
    public ProgressVisibilityListener(LicenceCheckActivity activity, final boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // This runs only when the animation ends. GONE rather than INVISIBLE means the hidden
        // success view takes no layout space.
        activity.successView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
