/*
 * A checked exception that carries a message together with the cause it wraps.
 */
package app.result;

public final class ConfigException extends Exception {
    public ConfigException(String intro, Throwable thr) {
        super(intro, thr);
    }
}
