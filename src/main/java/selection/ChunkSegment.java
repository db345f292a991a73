package selection;

import androidx.media3.exoplayer.source.TrackGroupArray;

/**
 * One track of a group, with its renderer index and format support.
 */
public final class ChunkSegment {
    public final int groupIndex;
    public final TrackGroupArray groups;
    public final int trackIndex;
    public final ChunkSource source;
    public final int support;

    /**
     * groups is shared by the segments of a group, while trackIndex and support belong to this
     * segment's track.
     */
    public ChunkSegment(int groupIndex, TrackGroupArray groups, int trackIndex, ChunkSource source, int support) {
        this.groupIndex = groupIndex;
        this.groups = groups;
        this.trackIndex = trackIndex;
        this.source = source;
        this.support = support;
    }
}
