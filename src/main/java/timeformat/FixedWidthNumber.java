package timeformat;

import org.joda.time.DateTimeFieldType;

/**
 * A zero-padded numeric field that parses exactly its number of digits.
 */
public final class FixedWidthNumber extends ZeroPaddedNumber {
    public FixedWidthNumber(DateTimeFieldType fieldType, int numDigits, boolean signed, int minPrintedDigits) {
        // Takes the same fields as ZeroPaddedNumber, and numDigits is also the exact parse width.
        super(fieldType, numDigits, signed, minPrintedDigits);
    }
}
