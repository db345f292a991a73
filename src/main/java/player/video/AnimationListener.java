/*
 * Receives Animator callbacks for one of two kinds of target, chosen by ordinal. Ordinal 0 casts
 * the target to a TimedPlayer and tells it that it is visible once the animation ends. Any other
 * ordinal treats the target as a RegionPlayer, whose current media is stopped and cleared at the
 * end. The cancel, repeat and start callbacks do nothing.
 */
package player.video;

import android.animation.Animator;

import app.scheduling.RegionPlayer;
import uk.org.galrivio.log.Log2;

public final class AnimationListener implements Animator.AnimatorListener {
    /**
     * Its runtime type must match ordinal, because onAnimationEnd casts it without checking; a
     * mismatch throws ClassCastException out of the callback.
     */
    public final Object target;
    public final int ordinal;

    public AnimationListener(Object target, int ordinal) {
        this.ordinal = ordinal;
        this.target = target;
    }

    private final void onMediaAnimationCancel(Animator animator) {
    }

    private final void onMediaAnimationRepeat(Animator animator) {
    }

    private final void onMediaAnimationStart(Animator animator) {
    }

    private final void onRegionAnimationCancel(Animator animator) {
    }

    private final void onRegionAnimationRepeat(Animator animator) {
    }

    private final void onRegionAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (ordinal) {
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (ordinal) {
            case 0: {
                TimedPlayer player = (TimedPlayer) target;
                player.notifyVisible();
                break;
            }

            default:
                RegionPlayer region = (RegionPlayer) target;
                try {
                    Log2.tag("XFA:Region").debug("stopWithTransition: Animation ended calling stop. %s", region.describe());
                    // Any exception from stop, including one from a null currentMedia, is caught
                    // and logged, and in that case the next line is skipped, so currentMedia keeps
                    // its old value.
                    region.currentMedia.stop();
                    region.currentMedia = null;
                } catch (Exception e) {
                    Log2.tag("XFA:Region").error("stopWithTransition: Exception calling stop on Animation End. e = %s", e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        switch (ordinal) {
            default:
                break;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (ordinal) {
            default:
                break;
        }
    }
}
