package timeformat;

/**
 * An element of a date-time format that parses.
 */
public interface ParserPart {
}
