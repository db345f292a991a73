/*
 * Mutable holder for a single string value.
 */
package app.scheduling;

public final class TextHolder {
   public String value;
}
