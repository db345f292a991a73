package app.geometry;

/**
 * A rectangle on the screen, in pixels, built as (top, left, width, height).
 */
public class ScreenRect {
    public int top;
    public int left;
    public int width;
    public int height;

    public ScreenRect(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public final String dimensions() {
        // Top comes before left, e.g. width 1920, height 1080, top 0, left 10 gives
        // 1920x1080(0,10).
        return this.width + "x" + this.height + "(" + this.top + "," + this.left + ")";
    }

    public final String describe() {
        return dimensions();
    }
}
