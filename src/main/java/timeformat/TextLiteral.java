/*
 * Format element that prints and parses a fixed string, kept in value.
 */
package timeformat;

/**
 * A literal string.
 */
public final class TextLiteral implements PrinterPart, ParserPart {
    public final String value;

    public TextLiteral(String value) {
        this.value = value;
    }
}
