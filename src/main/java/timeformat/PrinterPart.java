package timeformat;

/**
 * An element of a date-time format that prints.
 */
public interface PrinterPart {
}
