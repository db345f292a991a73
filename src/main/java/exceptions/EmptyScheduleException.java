package exceptions;

/**
 * The schedule holds no item to play.
 */
public class EmptyScheduleException extends Exception {
}
