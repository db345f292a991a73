/*
 * A checked exception carrying only a message string.
 */
package licensing;

public class LicenceException extends Exception {
    public LicenceException(String message) {
        super(message);
    }
}
