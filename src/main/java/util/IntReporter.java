/*
 * Writes an integer to the debug log under the IntReporter tag.
 */
package util;

import android.util.Log;

public final class IntReporter {
    public static void report(int value) {
        Log.d("IntReporter", String.valueOf(value));
    }
}
