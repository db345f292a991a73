/*
 * LRU cache of drawables measured in kilobytes of bitmap data, which clears each drawable's cached
 * flag when it leaves.
 */
package app.scheduling;

import android.util.LruCache;

import app.graphics.RecyclableDrawable;

public final class BitmapLruCache extends LruCache<String, RecyclableDrawable> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    // Entries are sized in kilobytes.
    @Override
    public final int sizeOf(String key, RecyclableDrawable value) {
        // Integer division rounds down, so a 4,000-byte bitmap counts as 3.
        return value.getBitmap().getByteCount() / 1024;
    }

    @Override
    public final void entryRemoved(boolean evicted, String key, RecyclableDrawable oldValue, RecyclableDrawable newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Called on eviction, explicit removal or replacement.
        oldValue.setIsCached(false);
    }
}
