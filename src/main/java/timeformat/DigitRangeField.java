package timeformat;

import org.joda.time.DateTimeFieldType;

/**
 * A field printed as a fraction with between minDigits and maxDigits digits.
 */
public final class DigitRangeField implements PrinterPart, ParserPart {
    public final DateTimeFieldType fieldType;
    public final int minDigits;
    public final int maxDigits;

    /**
     * Stored as given, so callers keep minDigits no greater than maxDigits.
     */
    public DigitRangeField(DateTimeFieldType fieldType, int minDigits, int maxDigits) {
        this.fieldType = fieldType;
        this.minDigits = minDigits;
        this.maxDigits = maxDigits;
    }
}
