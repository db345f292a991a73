/*
 * A string key/value store of widget options backed by a Hashtable. Its typed getters treat null
 * and empty values as absent, and many methods are aliases of getOption, getOptionOr, getIntOption
 * and getBooleanOption. buildAnimatorSet reads an animation name, a duration and directions from
 * the option keys it is given, and builds the matching fade or fly AnimatorSet for a view.
 */
package player.video;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.util.Hashtable;

import app.geometry.ScreenRect;
import uk.org.galrivio.log.Log2;

public final class WidgetOptions {
    /**
     * Hashtable rejects null keys and values, so setOption or put with a null value throws.
     */
    public Hashtable options; 
    public WidgetOptions() { this.options = new Hashtable(); } 

    /**
     * Geometry comes from target, or from the view's current size and position when target is
     * null. bounds is the region, used to compute off-screen positions. fadeout animates alpha to
     * 0. fadein animates alpha to 1, and for the transIn key it first makes the view transparent
     * and lays it out at the target. fly builds one animator for each character of the direction
     * string and passes each to playTogether.
     */
    public final AnimatorSet buildAnimatorSet(final ScreenRect bounds, final View view, final ScreenRect target, final String animationKey, final String durationKey, final String directionKey) throws Exception {
        final String animation = this.getOptionOr(animationKey, null);
        if (animation == null) {
            Log2.tag("XFA:MediaOption").verbose("animationSelector: animation not found. %s", animationKey);
            throw new Exception("Animation not found");
        }
        final int width;
        final int height;
        final int x;
        final int y;
        if (target == null) {
            width = view.getWidth();
            height = view.getHeight();
            x = (int)view.getX();
            y = (int)view.getY();
        }
        else {
            width = target.width;
            height = target.height;
            x = target.left;
            y = target.top;
        }
        final AnimatorSet set = new AnimatorSet();
        // A missing or non-numeric duration option gives 2000 ms.
        set.setDuration((long)this.getIntOption(2000, durationKey));
        if (animation.equalsIgnoreCase("fadeout")) {
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0f }));
            return set;
        }
        else if (animation.equalsIgnoreCase("fadein")) {
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0f }));
            if (animationKey.equals("transIn")) {
                view.setAlpha(0.0f);
                view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
            }
            return set;
        }
        else {
            if (animation.equalsIgnoreCase("fly")) {
                // With no direction option set, the default is E. A letter other than N, S or W is
                // handled like E.
                final String directions = this.getOptionOr(directionKey, "E");
                for (int i = 0; i < directions.length(); ++i) {
                    final char direction = directions.charAt(i);
                    ObjectAnimator objectAnimator;
                    if (animationKey.equals("transIn")) {
                        if (direction == 'N') {
                            // Entering views start one region size plus 10 px outside the region
                            // and slide to the target. In a region 1080 high, N moves y from 1090
                            // to the target y.
                            objectAnimator = ObjectAnimator.ofFloat(view, "y", new float[] { bounds.height + 10, y });
                            Log2.tag("XFA:MediaOption").verbose("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", bounds.height + 10, y, view.getWidth(), view.getHeight(), view.getX(), view.getY());
                            view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, (int)view.getY()));
                        }
                        else if (direction == 'S') {
                            objectAnimator = ObjectAnimator.ofFloat(view, "y", new float[] { -10 - bounds.height, y });
                            Log2.tag("XFA:MediaOption").verbose("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", -10 - bounds.height, y, view.getWidth(), view.getHeight(), view.getX(), view.getY());
                            view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, (int)view.getY()));
                        }
                        else if (direction == 'W') {
                            objectAnimator = ObjectAnimator.ofFloat(view, "x", new float[] { bounds.width + 10, x });
                            view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, (int)view.getX(), y));
                        }
                        else {
                            objectAnimator = ObjectAnimator.ofFloat(view, "x", new float[] { -10 - bounds.width, x });
                            view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, (int)view.getX(), y));
                        }
                    }
                    else {
                        // Exiting views slide from where they are to just outside the opposite
                        // side, with the same 10 px margin.
                        if (direction == 'N') {
                            objectAnimator = ObjectAnimator.ofFloat(view, "y", new float[] { -10 - bounds.height });
                        }
                        else if (direction == 'S') {
                            objectAnimator = ObjectAnimator.ofFloat(view, "y", new float[] { bounds.height + 10 });
                        }
                        else if (direction == 'W') {
                            objectAnimator = ObjectAnimator.ofFloat(view, "x", new float[] { -10 - bounds.width });
                        }
                        else {
                            objectAnimator = ObjectAnimator.ofFloat(view, "x", new float[] { bounds.width + 10 });
                        }
                    }
                    set.playTogether(objectAnimator);
                }
                return set;
            }
            // Only fadeout, fadein and fly are built, matched case-insensitively, the same three
            // names isAnimationType accepts.
            throw new Exception("Unable to construct known Animation.");
        }
    }

    /**
     * The default comes first in the parameter list. "15" gives 15, while "", a missing key or
     * "abc" give the default.
     */
    public final int getIntOption(final int defaultValue, final String key) {
        final String value = (String)this.options.get(key);
        int parsed = defaultValue;
        if (!Strings.isNullOrEmpty(value)) {
            try {
                parsed = Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
                parsed = defaultValue;
            }
        }
        return parsed;
    }

    public final String getOption(final String key) {
        return (String)this.options.get(key);
    }

    public final String getOptionOr(final String key, final String defaultValue) {
        final String value = (String)this.options.get(key);
        // An empty string counts as absent, so it returns defaultValue too.
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    public final boolean getBooleanOption(final String key) {
        final String value = (String)this.options.get(key);
        // True only for "true" in any case, or for "1"; "yes" or "2" give false.
        return !Strings.isNullOrEmpty(value) && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public final String get(final String key) {
        return this.getOption(key);
    }

    public final String get(final String key, final String defaultValue) {
        return this.getOptionOr(key, defaultValue);
    }

    public final String getOrDefault(final String key, final String defaultValue) {
        return this.getOptionOr(key, defaultValue);
    }

    public final String getString(final String key) {
        return this.getOption(key);
    }

    public final String getStringOr(final String key, final String defaultValue) {
        return this.getOptionOr(key, defaultValue);
    }

    public final int getInt(final int defaultValue, final String key) {
        return this.getIntOption(defaultValue, key);
    }

    public final boolean getBoolean(final String key) {
        return this.getBooleanOption(key);
    }

    public final boolean has(final String key) {
        return !Strings.isNullOrEmpty(this.getOption(key));
    }

    public final void put(final String key, final String value) {
        this.setOption(key, value);
    }

    /**
     * A case-insensitive match against the three animation names that buildAnimatorSet can build.
     */
    public final boolean isAnimationType(final String key) {
        final String animation = this.getOptionOr(key, "");
        return animation.equalsIgnoreCase("fadeout") || animation.equalsIgnoreCase("fadein") || animation.equalsIgnoreCase("fly");
    }

    public final void setOption(final String key, final String value) {
        if (this.options.get(key) != null) {
            this.options.remove(key);
        }
        this.options.put(key, value);
    }
}
