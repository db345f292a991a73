/*
 * Keeps a reference count on RecyclableDrawable images so each one knows how many image views
 * currently show it. Whenever the shown drawable is replaced, the new one gains a count and the
 * old one loses one. Detaching from the window sets the image to null, which releases the last
 * one. LayerDrawables are walked layer by layer, so recyclable drawables nested in layers are
 * counted too.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.graphics.RecyclableDrawable;

public class SelfRecyclingImageView extends ImageView {
    public SelfRecyclingImageView(final Context context) {
        super(context);
    }

    public SelfRecyclingImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null and other drawable types are ignored. The count changes under the drawable's own lock,
     * and checkState runs after that lock is released.
     */
    public static void updateRecycleCount(final Drawable drawable, final boolean increment) {
        if (drawable != null) {
            if (drawable instanceof RecyclableDrawable) {
                final RecyclableDrawable rd = (RecyclableDrawable) drawable;
                synchronized (rd) {
                    if (increment) {
                        rd.refCount++;
                    } else {
                        rd.refCount--;
                    }
                }
                rd.checkState();
            } else if (drawable instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) drawable;
                int count = ld.getNumberOfLayers();
                for (int i = 0; i < count; i++) {
                    updateRecycleCount(ld.getDrawable(i), increment);
                }
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }


    @Override
    public void setImageDrawable(final Drawable drawable) {
        Drawable pre = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is counted before the old one is released, so setting the same drawable
        // again nets to zero without a dip: a count of 1 goes to 2, then back to 1.
        updateRecycleCount(drawable, true);
        updateRecycleCount(pre, false);
    }

    @Override
    public void setImageResource(final int resId) {
        Drawable pre = getDrawable();
        super.setImageResource(resId);
        updateRecycleCount(pre, false);
    }

}
