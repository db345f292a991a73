/*
 * Texture video view whose measuring can be switched at runtime between the library's own sizing
 * and taking the parent's measure spec values as the measured size.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;

import com.sprylab.android.widget.TextureVideoView;

public class XiboTextureVideoView extends TextureVideoView {
    public boolean overrideOnMeasure;

    public XiboTextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XiboTextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onMeasure(int swidth, int sheight) {
        // The flag is read on every measure pass, so a change applies from the next layout.
        if (overrideOnMeasure) {
            setMeasuredDimension(swidth, sheight);
        } else {
            super.onMeasure(swidth, sheight);
        }
    }

    public void setOverrideOnMeasure(boolean b) {
        overrideOnMeasure = b;
    }
}
