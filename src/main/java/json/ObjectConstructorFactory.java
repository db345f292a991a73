/*
 * Gson adapter that turns LocalDateTime to and from JSON strings, with JSON null mapping to a null
 * value in both directions.
 */
package json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.LocalDateTime;

/**
 * Stores a LocalDateTime as its ISO text.
 */
public final class ObjectConstructorFactory extends TypeAdapter<LocalDateTime> {
    @Override
    public void write(JsonWriter out, LocalDateTime value) throws IOException {
        // A null value is written as a JSON null, not as the text "null", so that read turns it
        // back into null.
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    @Override
    public LocalDateTime read(JsonReader in) throws IOException {
        // The null token has to be consumed with nextNull; otherwise the reader stays on it, and
        // nextString would fail on a null token.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return LocalDateTime.parse(in.nextString());
    }
}
