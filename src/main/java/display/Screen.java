/*
 * Measures the display's real pixel size, which includes system bars, and returns it as a rect
 * anchored at the top-left corner.
 */
package display;

import android.app.Activity;
import android.graphics.Point;

import app.geometry.ScreenRect;

/**
 * The whole screen of the activity's display.
 */
public final class Screen {
    public static ScreenRect getFullScreenArea(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        return new ScreenRect(0, 0, point.x, point.y);
    }
}
