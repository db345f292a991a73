package timeformat;

import java.util.List;

/**
 * A sequence of format elements, given as printer and parser pairs. printerParts or parserParts
 * is null when some element cannot print or parse.
 */
public final class CompositeFormat implements PrinterPart, ParserPart {
    public final PrinterPart[] printerParts;
    public final ParserPart[] parserParts;

    public CompositeFormat(List elements) {
        // Elements alternate printer then parser, and an odd trailing element is ignored, so 5
        // elements give 2 pairs.
        int size = elements.size() / 2;
        PrinterPart[] printers = new PrinterPart[size];
        ParserPart[] parsers = new ParserPart[size];
        boolean canPrint = true;
        boolean canParse = true;
        for (int i = 0; i < size; i++) {
            Object printer = elements.get(i * 2);
            Object parser = elements.get(i * 2 + 1);
            // One null or wrong-typed element makes the whole printerParts or parserParts array
            // null.
            canPrint &= printer instanceof PrinterPart;
            canParse &= parser instanceof ParserPart;
            printers[i] = printer instanceof PrinterPart ? (PrinterPart) printer : null;
            parsers[i] = parser instanceof ParserPart ? (ParserPart) parser : null;
        }
        this.printerParts = canPrint ? printers : null;
        this.parserParts = canParse ? parsers : null;
    }
}
