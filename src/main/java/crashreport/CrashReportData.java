/*
 * Gathers crash report fields into one JSONObject and turns them into a formatted JSON string or a
 * Map. The put methods are synchronized on the instance, so several callers can add fields at
 * once. The ReportField variants use the field's toString as the key and forward to the
 * string-keyed methods. A null string or JSON value is stored as the text "N/A", so a key given
 * null still appears in the output.
 */
package crashreport;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.crashreport.AcraProcess;
import app.reflect.ReflectHelper;

import java.util.Collections;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.acra.ACRA;

import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.data.StringFormat;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReportData {
    public final JSONObject json;

    public CrashReportData(String str) throws JSONException {
        // Throws JSONException when the text does not parse as a JSON object.
        this.json = new JSONObject(str);
    }

    /**
     * Arguments are value first and then key, which is the reverse of the other put methods. A
     * failed put is only logged together with the value and is never thrown.
     */
    public final synchronized void putLong(long j, String str) {
        ReflectHelper.checkParameterNotNull("key", str);
        try {
            this.json.put(str, j);
        } catch (JSONException e) {
            ErrorReporter reporter = AcraProcess.reporter;
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: " + j);
        }
    }

    public final synchronized void putString(String str, String str2) {
        ReflectHelper.checkParameterNotNull("key", str);
        // A null value is stored as "N/A". On this path a put failure is dropped without a log
        // entry.
        if (str2 == null) {
            try {
                this.json.put(str, "N/A");
            } catch (JSONException e) {
            }
            return;
        }
        try {
            this.json.put(str, str2);
        } catch (JSONException e) {
            ErrorReporter reporter = AcraProcess.reporter;
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: " + str2);
        }
    }

    public final synchronized void putJson(String str, JSONObject jSONObject) {
        ReflectHelper.checkParameterNotNull("key", str);
        if (jSONObject == null) {
            try {
                this.json.put(str, "N/A");
            } catch (JSONException e) {
            }
            return;
        }
        try {
            this.json.put(str, jSONObject);
        } catch (JSONException e) {
            ErrorReporter reporter = AcraProcess.reporter;
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: " + jSONObject);
        }
    }

    public final synchronized void putReportLong(ReportField reportField, long j) {
        ReflectHelper.checkParameterNotNull("key", reportField);
        putLong(j, reportField.toString());
    }

    public final synchronized void putReportString(ReportField reportField, String str) {
        ReflectHelper.checkParameterNotNull("key", reportField);
        putString(reportField.toString(), str);
    }

    public final synchronized void putReportJson(ReportField reportField, JSONObject jSONObject) {
        ReflectHelper.checkParameterNotNull("key", reportField);
        putJson(reportField.toString(), jSONObject);
    }

    /**
     * Builds ACRA's own CrashReportData from this object's JSON text and lets ACRA's JSON
     * StringFormat do the formatting. It passes an empty field order, empty joiners and false as
     * the last flag.
     */
    public final String toJsonString() {
        try {
            return StringFormat.JSON.toFormattedString(new org.acra.data.CrashReportData(this.json.toString()), Collections.emptyList(), "", "", false);
        } catch (JSONException e) {
            // JSONException escapes unchecked even though the method declares no exception. Any
            // other failure is wrapped in a new JSONException that carries the same message.
            throw rethrowUnchecked(e);
        } catch (Exception e2) {
            throw rethrowUnchecked(new JSONException(e2.getMessage()));
        }
    }

    /**
     * Walks the keys in the order the JSONObject iterates them, pairs each key with its opt value,
     * and collects the pairs in a LinkedHashMap. An empty result becomes Kotlin's empty map, and a
     * single entry goes through MapsKt.toMap. Larger maps are returned as the LinkedHashMap
     * itself.
     */
    public final Map toMap() {
        Iterator<String> keys = this.json.keys();
        ReflectHelper.checkValueNotNull("keys(...)", keys);
        Sequence keySequence = SequencesKt.asSequence(keys);
        // constrainOnce allows the sequence to be iterated only once, which matches the
        // single-pass keys iterator underneath it.
        Sequence sequence = SequencesKt.constrainOnce(keySequence);
        // turns each key into its (key, value) pair
        Function1 toPair = key -> new Pair(key, this.json.opt((String) key));
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Pair pair = (Pair) toPair.invoke(next);
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        int size = linkedHashMap.size();
        if (size != 0) {
            return size != 1 ? linkedHashMap : MapsKt.toMap(linkedHashMap);
        }
        return MapsKt.emptyMap();
    }

    public CrashReportData() {
        this.json = new JSONObject();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
