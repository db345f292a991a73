package timeformat;

import org.joda.time.DateTimeFieldType;

/**
 * A field printed and parsed as text, full or short.
 */
public final class FieldText implements PrinterPart, ParserPart {
    public final DateTimeFieldType fieldType;
    public final boolean isShort;

    /**
     * isShort selects the short text, such as an abbreviated month name.
     */
    public FieldText(DateTimeFieldType fieldType, boolean isShort) {
        this.fieldType = fieldType;
        this.isShort = isShort;
    }
}
