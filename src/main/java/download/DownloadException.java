/*
 * A checked exception for a failed download, carrying only its message.
 */
package download;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
