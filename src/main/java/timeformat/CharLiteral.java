/*
 * Format element that prints and parses one fixed character, kept in value.
 */
package timeformat;

/**
 * A single literal character.
 */
public final class CharLiteral implements PrinterPart, ParserPart {
    public final char value;

    public CharLiteral(char value) {
        this.value = value;
    }
}
