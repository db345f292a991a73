/*
 * Static helpers used across the app: a fixed table from one-based to zero-based indexes, string
 * concatenation and logging shortcuts, a hash step, batch reporting of ints through IntReporter, a
 * two-entry map put, a cache eviction posted to a Handler, preference removal, and two lookups
 * that turn JSON token codes into names and HTTP method names into codes. Each method stands
 * alone, and none keeps state between calls.
 */
package app.quavalor;

import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.HashMap;

import app.scheduling.BitmapCache;

import util.IntReporter;
import androidx.media3.common.util.Log;

import android.os.Handler;

import scheduling.SettingsFragment;

/**
 * General‑purpose utility functions.
 */
public abstract class CommonUtils {

    /**
     * Looks the argument up in a fixed table that maps the range 1 to 21 onto 0 to 20; for
     * example, 5 gives 4. Any value outside that range reaches default, where throw null raises a
     * NullPointerException instead of returning.
     */
    public static int toZeroBasedIndex(int valueOneBased) {
        return switch (valueOneBased) {
            case 1  -> 0;
            case 2  -> 1;
            case 3  -> 2;
            case 4  -> 3;
            case 5  -> 4;
            case 6  -> 5;
            case 7  -> 6;
            case 8  -> 7;
            case 9  -> 8;
            case 10 -> 9;
            case 11 -> 10;
            case 12 -> 11;
            case 14 -> 12;
            case 13 -> 13;
            case 15 -> 14;
            case 16 -> 15;
            case 17 -> 16;
            case 18 -> 17;
            case 19 -> 18;
            case 20 -> 19;
            case 21 -> 20;
            default -> throw null;
        };
    }

    public static int hashCombine(int prev, int multiplier, String str) {
        // Adds the string's hash to the running value and then multiplies, with int overflow
        // wrapping silently. For "a" (hash 97), prev 1 and multiplier 31, the result is (97 + 1) *
        // 31 = 3038. A null str throws.
        return (str.hashCode() + prev) * multiplier;
    }

    public static String appendInt(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String appendLong(long value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String appendExceptionMessage(Exception e, StringBuilder sb) {
        // Appends to the caller's builder, so any earlier content stays in front. A null message
        // is appended as the text "null".
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String concatWithInts(String prefix, int number1, int number2, String separator) {
        // Puts the separator between the two numbers; for example, ("size ", 3, 4, "x") gives
        // "size 3x4".
        return new StringBuilder(prefix).append(number1).append(separator).append(number2).toString();
    }

    public static String concatObject(String prefix, Object obj) {
        return new StringBuilder(prefix).append(obj).toString();
    }

    public static String concatStrings(String str1, String str2) {
        return str1 + str2;
    }

	public static String concatThree(String s1, String s2, String s3) {
		return new StringBuilder(s1).append(s2).append(s3).toString();
	}

    public static String appendIntAndString(StringBuilder sb, int value, String suffix) {
        // Changes the passed builder before taking the String, so the caller's builder also keeps
        // the appended value and suffix afterwards.
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String str1, String str2) {
        sb.append(str1);
        sb.append(str2);
        return sb.toString();
    }

	public static StringBuilder buildString(String prefix, String key, String value) {
		// Returns the open builder rather than a String, so callers can keep appending.
		return new StringBuilder(prefix).append(key).append(value);
	}

	public static void reportAll(int first, int second, int third, int fourth, int fifth) {
		// Reports the five values one by one, in argument order.
		IntReporter.report(first);
		IntReporter.report(second);
		IntReporter.report(third);
		IntReporter.report(fourth);
		IntReporter.report(fifth);
	}

	public static void putPair(int id, HashMap map, String key, int value, String key2) {
		// Stores id under key and value under key2 in a raw map. If the two keys are equal, the
		// second put wins and only value remains.
		map.put(key, id);
		map.put(key2, value);
	}

	public static void logFormattedInt(String format, int value, String tag) {
		// The format argument is only a prefix: the int is appended to it, not substituted into
		// placeholders.
		String msg = new StringBuilder(format).append(value).toString();
		Log.w(tag, msg);
	}

	public static void logConcatenated(String templatePrefix, String message, String logTag) {
		String formattedMsg = new StringBuilder(templatePrefix).append(message).toString();
		Log.w(logTag, formattedMsg);
	}

	public static void postMediaItem(BitmapCache videoUrl, Handler player) {
		// The eviction runs later on the Handler's thread, not during this call, so the cache may
		// still hold entries when this method returns.
		player.post(() -> videoUrl.cache.evictAll());
	}

	public static void removePreferenceByKey(SettingsFragment fragment, String key, PreferenceCategory category) {
		// Looks the key up on the whole preference screen but removes the result from the given
		// category, so it is only removed if it belongs to that category.
		Preference pref = fragment.getPreferenceScreen().findPreference(key);
		category.removePreference(pref);
	}

	/**
	 * Concatenates two strings.
	 */
	public static String concatPair(String left, String right) {
		return new StringBuilder(left).append(right).toString();
	}

	/**
	 * Maps JSON token codes 1 to 10 to their names; for example, 3 gives "BEGIN_OBJECT". Any other
	 * code yields the four-letter string "null" rather than a null reference.
	 */
	public static String jsonTokenName(int token) {
		switch (token) {
			case 1:
				return "BEGIN_ARRAY";
			case 2:
				return "END_ARRAY";
			case 3:
				return "BEGIN_OBJECT";
			case 4:
				return "END_OBJECT";
			case 5:
				return "NAME";
			case 6:
				return "STRING";
			case 7:
				return "NUMBER";
			case 8:
				return "BOOLEAN";
			case 9:
				return "NULL";
			case 10:
				return "END_DOCUMENT";
			default:
				return "null";
		}
	}

	/**
	 * Matches exact, case-sensitive method names to codes 1 to 16, so "POST" gives 3 while "post"
	 * falls through to the IllegalArgumentException. A null name throws NullPointerException
	 * first.
	 */
	public static int parseHttpMethod(String str) {
		if (str == null) {
			throw new NullPointerException("Name is null");
		} else if (str.equals("GET")) {
			return 1;
		} else if (str.equals("PUT")) {
			return 2;
		} else if (str.equals("POST")) {
			return 3;
		} else if (str.equals("DELETE")) {
			return 4;
		} else if (str.equals("HEAD")) {
			return 5;
		} else if (str.equals("OPTIONS")) {
			return 6;
		} else if (str.equals("TRACE")) {
			return 7;
		} else if (str.equals("CONNECT")) {
			return 8;
		} else if (str.equals("PATCH")) {
			return 9;
		} else if (str.equals("PROPFIND")) {
			return 10;
		} else if (str.equals("PROPPATCH")) {
			return 11;
		} else if (str.equals("MKCOL")) {
			return 12;
		} else if (str.equals("MOVE")) {
			return 13;
		} else if (str.equals("COPY")) {
			return 14;
		} else if (str.equals("LOCK")) {
			return 15;
		} else if (str.equals("UNLOCK")) {
			return 16;
		} else {
			// The message follows the form Enum.valueOf uses for an unknown constant of the
			// NanoHTTPD Method enum.
			throw new IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method." + str);
		}
	}
}
