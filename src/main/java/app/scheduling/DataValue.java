package app.scheduling;

/**
 * One value set by a data connector page.
 */
public final class DataValue {
    /**
     * The text as the page set it.
     */
    public String value;
}
