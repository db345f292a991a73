package platform;

/**
 * Base of the app's task executors.
 */
public abstract class ExecutorBase {
}
