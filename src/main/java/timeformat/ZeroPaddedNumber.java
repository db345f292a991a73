package timeformat;

import org.joda.time.DateTimeFieldType;

/**
 * A numeric field padded with zeros to a minimum number of digits.
 */
public class ZeroPaddedNumber implements PrinterPart, ParserPart {
    public final DateTimeFieldType fieldType;
    public final int maxParsedDigits;
    public final boolean signed;
    public final int minPrintedDigits;

    /**
     * The values are stored as given; nothing ties maxParsedDigits to minPrintedDigits or rejects
     * negatives.
     */
    public ZeroPaddedNumber(DateTimeFieldType fieldType, int maxParsedDigits, boolean signed, int minPrintedDigits) {
        this.fieldType = fieldType;
        this.maxParsedDigits = maxParsedDigits;
        this.signed = signed;
        this.minPrintedDigits = minPrintedDigits;
    }
}
