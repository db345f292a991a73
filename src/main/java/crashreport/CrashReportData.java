package crashreport;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.acralog.ReportLogger;
import app.collections.EmptyReadOnlyList;
import app.collections.EmptyReadOnlyMap;
import app.collections.MapHelpers;
import app.crashreport.AcraProcess;
import app.functions.UnaryFunction;
import app.lambdas.CapturingLambda;
import app.reflect.ReflectHelper;
import app.sequences.IteratorSequence;
import app.sequences.LazySequence;
import app.sequences.OnceOnlySequence;
import app.tuples.Pair;

import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.data.StringFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash report backed by a single JSONObject. The put methods synchronize on this instance; toMap
 * and toJsonString do not.
 */
public final class CrashReportData {
    public final JSONObject json;

    /**
     * Parses existing report text, so malformed input throws JSONException.
     */
    public CrashReportData(String str) throws JSONException {
        this.json = new JSONObject(str);
    }

    public final synchronized void putLong(long j, String str) {
        ReflectHelper.checkParameterNotNull("key", str);
        try {
            this.json.put(str, j);
        } catch (JSONException e) {
            ErrorReporter reporter = AcraProcess.reporter;
            ReportLogger.logWarning("Failed to put value into CrashReportData: " + j);
        }
    }

    public final synchronized void putString(String str, String str2) {
        ReflectHelper.checkParameterNotNull("key", str);
        // A null value is stored as the text "N/A", so the key still appears in the report.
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
            ReportLogger.logWarning("Failed to put value into CrashReportData: " + str2);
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
            ReportLogger.logWarning("Failed to put value into CrashReportData: " + jSONObject);
        }
    }

    /**
     * ReportField keys are turned into strings through toString. They share one key space with
     * plain string keys, so a matching name overwrites.
     */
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

    public final String toJsonString() {
        try {
            // The JSONException is rethrown unchecked even though the method declares none. Any
            // other exception is first wrapped in a JSONException that carries its message.
            return StringFormat.JSON.toFormattedString(this, EmptyReadOnlyList.INSTANCE, "", "", false);
        } catch (JSONException e) {
            throw rethrowUnchecked(e);
        } catch (Exception e2) {
            throw rethrowUnchecked(new JSONException(e2.getMessage()));
        }
    }

    public final Map toMap() {
        Iterator<String> keys = this.json.keys();
        ReflectHelper.checkValueNotNull("keys(...)", keys);
        IteratorSequence keySequence = new IteratorSequence(keys, 0);
        // The keys iterator can be walked only once, and the wrapper holds the sequence to a
        // single pass.
        LazySequence sequence = new OnceOnlySequence(keySequence);
        // turns each key into its (key, value) pair
        UnaryFunction toPair = new CapturingLambda(4, this, false);
        // LinkedHashMap keeps the key order of the JSON object's iterator.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Pair pair = (Pair) toPair.invoke(next);
            linkedHashMap.put(pair.first, pair.second);
        }
        int size = linkedHashMap.size();
        // No keys gives the shared empty read-only map, and one key gives a singleton map. Only
        // two or more keys return this LinkedHashMap itself.
        if (size != 0) {
            return size != 1 ? linkedHashMap : MapHelpers.toSingletonMap(linkedHashMap);
        }
        return EmptyReadOnlyMap.INSTANCE;
    }

    public CrashReportData() {
        this.json = new JSONObject();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged. The RuntimeException
        // return type only lets callers write "throw".
        throw (T) thrown;
    }
}
