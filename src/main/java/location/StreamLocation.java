package location;

import core.GeoManager;

/**
 * Allocates the frame a decoder reads a payload into.
 */
public interface StreamLocation {
    /**
     * Returns a frame large enough for a payload of the given size.
     */
    GeoManager create(int size);
}
