package timeformat;

/**
 * A built date-time format: its printer and its parser, either of which may be null.
 */
public final class ScreenMetrics {
    public final PrinterPart printer;
    public final ParserPart parser;

    /**
     * Either one may be null when the format cannot print or cannot parse.
     */
    public ScreenMetrics(PrinterPart printer, ParserPart parser) {
        this.printer = printer;
        this.parser = parser;
    }
}
