package timeformat;

/**
 * Parses with the first of several parsers that matches; a null entry makes the match optional.
 */
public final class AlternativesParser implements ParserPart {
    public final ParserPart[] parsers;

    public AlternativesParser(ParserPart[] parsers) {
        // The array is kept as given, and its order decides which parser is tried first.
        this.parsers = parsers;
    }
}
