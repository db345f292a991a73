package manifest;

/**
 * A loaded media manifest.
 */
public class ManifestEntry {
}
