/*
 * Holds a start time in microseconds, a codec id and an immutable item list.
 */
package chunks;

import com.google.common.collect.ImmutableList;

public final class ChunkEvent {
	public long timeUs;
	public long codecId;
	public ImmutableList items;
}
