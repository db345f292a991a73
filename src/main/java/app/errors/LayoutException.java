package app.errors;

/**
 * A layout could not be built from its file.
 */
public class LayoutException extends Exception {
	/**
	 * Checked, so every caller must handle a layout that fails to build.
	 */
	public LayoutException(String message) {
		super(message);
	}
}
