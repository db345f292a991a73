package timeformat;

/**
 * A parser as the format builder takes it.
 */
public interface FieldParser extends ParserPart {
    static FieldParser wrap(ParserPart part) {
        // An existing FieldParser comes back unchanged, so nothing is wrapped twice.
        return part instanceof FieldParser ? (FieldParser) part : new ParserAdapter(part);
    }
}
