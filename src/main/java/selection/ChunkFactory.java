package selection;

import androidx.media3.exoplayer.source.TrackGroupArray;

import com.google.common.collect.ImmutableList;

/**
 * Makes one segment per track of a group.
 */
public interface ChunkFactory {
    /**
     * groupIndex picks the group within groups; the returned list is raw-typed.
     */
    ImmutableList createSegments(int groupIndex, TrackGroupArray groups, int[] support);
}
