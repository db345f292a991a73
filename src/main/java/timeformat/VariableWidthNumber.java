/*
 * Numeric date-time field element printed without padding; it holds the field type, a limit on
 * parsed digits and whether the number is signed.
 */
package timeformat;

import org.joda.time.DateTimeFieldType;

/**
 * A numeric field printed without padding.
 */
public final class VariableWidthNumber implements PrinterPart, ParserPart {
    public final DateTimeFieldType fieldType;
    public final int maxParsedDigits;
    public final boolean signed;

    public VariableWidthNumber(DateTimeFieldType fieldType, int maxParsedDigits, boolean signed) {
        this.fieldType = fieldType;
        this.maxParsedDigits = maxParsedDigits;
        this.signed = signed;
    }
}
