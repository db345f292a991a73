package rtsp;

import java.util.List;
import java.util.Map;

/**
 * A session description: its attributes and media sections.
 */
public final class SdpInfo {
    /**
     * Raw types: nothing here checks the key, value or element types.
     */
    public Map attributes;
    public List mediaSections;
}
