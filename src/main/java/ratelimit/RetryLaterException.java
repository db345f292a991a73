package ratelimit;

/**
 * The CMS asked for no further calls until XmdsBase.retryAfter.
 */
public class RetryLaterException extends Exception {
}
