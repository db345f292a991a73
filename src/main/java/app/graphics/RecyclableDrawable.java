package app.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable counted by its users; the bitmap is recycled once no view shows it and the
 * cache no longer holds it.
 */
public class RecyclableDrawable extends BitmapDrawable {
	/**
	 * Number of views showing the bitmap.
	 */
	public int refCount = 0;
	public boolean isCached = false;
	public int sourceWidth;
	public int sourceHeight;

	public RecyclableDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public void setIsCached(boolean isCached) {
		synchronized (this) {
			this.isCached = isCached;
		}
		// Called outside the lock; checkState takes its own lock.
		checkState();
	}

	public void setSourceSize(int width, int height) {
		this.sourceWidth = width;
		this.sourceHeight = height;
	}

	public void release() {
		checkState();
	}

	public synchronized void checkState() {
		Bitmap bitmap = getBitmap();
		// Recycles only with no users, not cached and not yet recycled. A recycled bitmap can no
		// longer be drawn.
		if (this.refCount <= 0 && !this.isCached && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
