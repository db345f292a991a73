package app.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A multimap of values by comparable key (the selector's timers by due time), with an inverse
 * map from each value to its key. Keys with no values left stay until removeKeyed drops them.
 */
public final class ContentSyncer {
    /** value to key */
    public final HashMap source = new HashMap();
    /** key to list of values */
    public final HashMap extra;

    public ContentSyncer(int initialCapacity) {
        this.extra = new HashMap(initialCapacity);
    }

    /**
     * A value put under two keys is listed under both, but source keeps only the last key.
     */
    public void put(Comparable key, Object value) {
        List values = (List) this.extra.get(key);
        if (values == null) {
            values = new ArrayList();
            this.extra.put(key, values);
        }
        values.add(value);
        this.source.put(value, key);
    }

    /**
     * A copy of all (value, key) pairs, ordered by key, so callers may remove while iterating.
     */
    public ArrayList sortedEntries() {
        // Built fresh on each call, with one entry per value. List.sort is stable, so values under
        // the same key keep their list order.
        ArrayList<Map.Entry<Object, Comparable>> list = new ArrayList<>();
        for (Map.Entry e : (Iterable<Map.Entry>) this.extra.entrySet()) {
            for (Object value : (List) e.getValue()) {
                list.add(new AbstractMap.SimpleEntry<>(value, (Comparable) e.getKey()));
            }
        }
        list.sort((a, b) -> a.getValue().compareTo(b.getValue()));
        return list;
    }

    /**
     * Leaves source and a possibly empty list in place. Returns false when the key is absent or
     * the value is not under it.
     */
    public boolean removeFromIndex(Comparable key, Object value) {
        List values = (List) this.extra.get(key);
        return values != null && values.remove(value);
    }

    /**
     * Drops the key and the inverse entry of every value under it.
     */
    public void removeKeyed(Comparable key) {
        List values = (List) this.extra.remove(key);
        if (values != null) {
            for (Object value : values) {
                this.source.remove(value);
            }
        }
    }
}
