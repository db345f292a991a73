package errors;

/**
 * The downloaded schedule cannot be parsed.
 */
public class InvalidScheduleException extends Exception {
}
