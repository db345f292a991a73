package errors;

/**
 * A correctly signed licence response that can no longer be trusted: the licence is withdrawn.
 */
public class LicenceKilledException extends Exception {
}
