package errors;

/**
 * No required file is registered under the key asked for.
 */
public class RequiredFileNotFoundException extends Exception {
}
