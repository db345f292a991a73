/*
 * Animator listener that marks the host media as stopped while a region's animation runs. When the
 * animation ends it clears that flag and posts the region's finishTransitionTask after 10 ms.
 * Repeat and cancel events do nothing.
 */
package app.scheduling;

import android.animation.Animator;
import android.os.Handler;

import player.video.BasePlayer;

import uk.org.galrivio.log.Log2;

public final class RegionAnimatorListener implements Animator.AnimatorListener {

    public final RegionPlayer region;
    public final BasePlayer host;

    public RegionAnimatorListener(RegionPlayer region, BasePlayer host) {
        this.region = region;
        this.host = host;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Log2.tag("XFA:Region").debug("stop: Animation started. %s", region.describe());
        host.setStopped(true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log2.tag("XFA:Region").debug("stop: Animation ended calling stop. %s", region.describe());
        host.setStopped(false);
        // A no-argument Handler uses the calling thread's looper, so the task runs on the thread
        // that delivered the end event.
        new Handler().postDelayed(region.finishTransitionTask, 10L);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }
}
