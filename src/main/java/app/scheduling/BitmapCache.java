/*
 * Holds one process-wide LRU drawable cache, sized to one eighth of the heap, and reports its hit
 * ratio.
 */
package app.scheduling;

import app.graphics.RecyclableDrawable;

public final class BitmapCache {
    public static final BitmapCache instance;
    public BitmapLruCache cache;

    static {
        final BitmapCache bitmapCache = new BitmapCache();
        // One eighth of the maximum heap, in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        bitmapCache.cache = new BitmapLruCache(maxMemory / 8);
        instance = bitmapCache;
    }

    public static void put(final String key, final RecyclableDrawable value) {
        // An existing key keeps its entry, and only a drawable that is actually inserted is
        // flagged as cached.
        if (instance.cache.get(key) == null) {
            value.setIsCached(true);
            instance.cache.put(key, value);
        }
    }

    public static double hitRatio() {
        // Lookups made by put are counted too, so 30 hits and 10 misses give 0.75.
        return 1.0 * instance.cache.hitCount() / (instance.cache.hitCount() + instance.cache.missCount());
    }
}
