package app.state;

/**
 * The state handed to a ContextListener when it is attached.
 */
public class ContextState {
}
