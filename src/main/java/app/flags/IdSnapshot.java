package app.flags;

import android.util.SparseBooleanArray;

/**
 * The ids a collector gathered, taken once when it is locked.
 */
public final class IdSnapshot {
	public final SparseBooleanArray ids;

	public IdSnapshot(SparseBooleanArray ids) {
		// Keeps the array passed in, not a copy.
		this.ids = ids;
	}
}
