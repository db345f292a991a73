package app.geometry;

/**
 * The bounds of a display, layout, region or touch action.
 */
public class HitArea extends ScreenRect {
	public HitArea(int top, int left, int width, int height) {
		super(top, left, width, height);
	}

	public HitArea(HitArea other) {
		this(other.top, other.left, other.width, other.height);
	}

	public boolean contains(float x, float y) {
		// Left and top edges are inside; right and bottom edges are outside.
		return x >= this.left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
	}
}
