package timeformat;

/**
 * Wraps a parsing element as a FieldParser.
 */
public final class ParserAdapter implements FieldParser {
    public final ParserPart underlying;

    public ParserAdapter(ParserPart underlying) {
        // Adds no parsing of its own and leaves the work to underlying.
        this.underlying = underlying;
    }
}
