package app.exceptions;

/**
 * A region could not be started from the schedule.
 */
public class ScheduleException extends RuntimeException {
	/**
	 * Unchecked, so it passes up through callers that do not declare it.
	 */
	public ScheduleException(String message) {
		super(message);
	}
}
