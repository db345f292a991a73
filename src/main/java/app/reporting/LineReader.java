/*
 * Reads all text from one stream, closes it, and can then trim the text with a line predicate and
 * a last-N-lines limit. The public fields are set after construction and before readText; -1 in
 * maxLines or timeoutMillis, or null in lineFilter, turns that step off. With a timeout, reading
 * also stops at a deadline, not only at end of stream.
 */
package app.reporting;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.Regex;

import app.geo.GeofenceChecker;

public final class LineReader {
    public final InputStream inputStream;
    /**
     * Splits on both LF and CRLF.
     */
    public static final Regex LINE_SPLITTER = new Regex("\\r?\\n");
    public int maxLines;
    public int timeoutMillis;
    public Function1 lineFilter;

    public LineReader(InputStream inputStream) {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        this.inputStream = inputStream;
        // -1 means no limit; any other value keeps only that many lines from the end.
        this.maxLines = -1;
        // -1 reads to end of stream; any other value sets a reading deadline in milliseconds.
        this.timeoutMillis = -1;
        this.lineFilter = null;
    }

    public LineReader(File file) throws FileNotFoundException {
        this(new FileInputStream(file));
    }

    /**
     * Reads the content of the input stream as text, applying the line filter
     * and the line limit when they are set.
     *
     * @return The resulting text.
     * @throws IOException if an I/O error occurs.
     */
    public final String readText() throws IOException {
        InputStream input = this.inputStream;
        String txt;
        if (this.timeoutMillis == -1) {
            Charset charset = Charsets.UTF_8;
            InputStreamReader reader = new InputStreamReader(input, charset);
            BufferedReader lines = new BufferedReader(reader, 8192);
            try {
                // Delegates the whole read to GeofenceChecker.readText; on failure closeFinally
                // closes the reader with the error attached before the rethrow.
                txt = GeofenceChecker.readText(lines);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(lines, e);
                }
            }
            lines.close();
        } else {
            // Despite its name, this holds the deadline: the current time plus the timeout.
            long start = System.currentTimeMillis() + this.timeoutMillis;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                while (true) {
                    int read = 0;
                    boolean eof = false;
                    while (System.currentTimeMillis() < start && read < 8192) {
                        // Only bytes already available are requested, so the read does not block;
                        // when none are available the loop keeps polling until the deadline passes
                        // or a full 8192-byte chunk is filled.
                        int toRead = Math.min(input.available(), 8192 - read);
                        int bytesRead = input.read(data, read, toRead);
                        if (bytesRead == -1) {
                            eof = true;
                            break;
                        }
                        read += bytesRead;
                    }
                    buffer.write(data, 0, read);
                    if (eof || System.currentTimeMillis() >= start) {
                        // This path decodes with the platform default charset, whereas the untimed
                        // path uses UTF-8.
                        txt = buffer.toString();
                        break;
                    }
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(input, e);
                }
            }
            CloseableKt.closeFinally(input, null);
            Intrinsics.checkNotNullExpressionValue(txt, "use(...)");
        }
        List lines;
        Function1 filter = this.lineFilter;
        Regex splitter = LINE_SPLITTER;
        if (filter != null) {
            // Kotlin's split with limit 0 keeps every piece, including a trailing empty one after
            // a final newline.
            Iterable seq = splitter.split(txt, 0);
            lines = new ArrayList();
            for (Object item : seq) {
                if ((Boolean) filter.invoke(item)) {
                    lines.add(item);
                }
            }
            if (this.maxLines != -1) {
                // Keeps the last maxLines of the kept lines; e.g. kept lines a, b, c with maxLines
                // 2 give "b\nc".
                lines = lines.subList(Math.max(0, lines.size() - this.maxLines), lines.size());
            }
            return String.join("\n", lines);
        }
        if (this.maxLines == -1) {
            // With no filter and no limit, the text is returned untouched, original line endings
            // included.
            return txt;
        }
        List<String> seq = splitter.split(txt, 0);
        // Lines are rejoined with "\n", so CRLF endings come out as LF.
        return String.join("\n", seq.subList(Math.max(0, seq.size() - this.maxLines), seq.size()));
    }
}
