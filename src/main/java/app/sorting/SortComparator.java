package app.sorting;

import java.util.Comparator;

import app.dataconnector.EventSource;
import app.scheduling.RegionPlayer;

/**
 * Sort orders of a layout: 12 puts widget actions before region and layout ones, so the smallest
 * touch targets are tried first; 13 orders regions by z-index.
 */
public final class SortComparator implements Comparator<Object> {
	public final int kind;

	public SortComparator(int kind) {
		this.kind = kind;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Any kind other than 12 falls through to the z-index order, and the cast to RegionPlayer
		// then applies.
		if (this.kind == 12)
			return Integer.compare(rank(((EventSource) o1).source), rank(((EventSource) o2).source));
		return Integer.compare(((RegionPlayer) o1).layer, ((RegionPlayer) o2).layer);
	}

	/**
	 * Matching ignores case. Any other source, including null, ranks 2 and sorts after widget (0)
	 * and region (1).
	 */
	private static int rank(String source) {
		if ("widget".equalsIgnoreCase(source)) return 0;
		if ("region".equalsIgnoreCase(source)) return 1;
		return 2;
	}
}
