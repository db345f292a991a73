package exceptions;

/**
 * A layout could not be started.
 */
public class LayoutStartException extends Exception {
	/**
	 * The message is the only detail carried and goes to Exception unchanged.
	 */
	public LayoutStartException(String message) {
		super(message);
	}
}
