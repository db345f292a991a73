package download;

/**
 * Size and etag of a remote file, from a HEAD request.
 */
public final class DownloadInfo {
    public final long length;
    public final String etag;

    /**
     * Both fields are final and set once.
     */
    public DownloadInfo(long length, String etag) {
        this.length = length;
        this.etag = etag;
    }
}
