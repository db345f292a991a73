/*
 * Video view that reports the parent's measure spec values as its measured size, replacing the
 * size VideoView computed from the video.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StretchVideoView extends VideoView {
    public StretchVideoView(final Context context) {
        super(context);
    }

    public StretchVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(final int swidth, final int sheight) {
        // Super runs first so VideoView still does its own measuring, and its result is then
        // overwritten.
        super.onMeasure(swidth, sheight);
        setMeasuredDimension(swidth, sheight);
    }

}
