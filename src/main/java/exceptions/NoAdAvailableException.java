package exceptions;

import app.errors.LayoutException;

/**
 * The ad exchange has no ad to fill an adspace layout.
 */
public class NoAdAvailableException extends LayoutException {
	/**
	 * Passes the message to LayoutException, so a catch of LayoutException also catches this.
	 */
	public NoAdAvailableException(String message) {
		super(message);
	}
}
