/*
 * Collects static helpers of several unrelated kinds alongside a Joda-Time Converter base whose
 * instance methods report the ISO chronology and fill partial fields from the current clock. The
 * helpers cover parcel reading, hex and array conversion, RSA-wrapped RC4 decryption, edge-effect
 * pulls that depend on API level 31, Kotlin class boxing, installation IDs, GeoJSON parsing,
 * reflective loading of a media3 rotation builder, and bit-level reading of variable-length fields
 * and headers. Static state is limited to a lazily created period formatter and three cached
 * reflection handles, which stay null until loadScaleRotationBuilder succeeds. computeFields takes
 * its time from getCurrentMillis, so a subclass can change the clock by overriding that one
 * method.
 */
package app.reporting;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.EdgeEffect;

import androidx.core.widget.EdgeEffectCompat;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.GeometryCollection;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.MultiPoint;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.google.common.base.Strings;
import com.google.common.math.IntMath;

import data.GeoManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.LocalDateTime;
import org.joda.time.chrono.BaseChronology;
import org.joda.time.chrono.ISOChronology;
import org.json.JSONArray;
import org.json.JSONObject;

import androidx.media3.common.util.ParsableBitArray;

import com.google.common.base.Preconditions;
import androidx.media3.common.util.Util;

import app.quavalor.CommonUtils;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KClass;

import org.joda.time.convert.Converter;

import org.joda.time.Chronology;

public abstract class BaseConverter implements Converter {
    /**
     * Set to 14 by the only constructor; toString picks its "Converter[...]" form on this value.
     */
    public final int kind;
    /**
     * Filled on first call to buildIsoPeriodFormatter and shared by all later callers.
     */
    public static PeriodFormatter periodFormatter;

    // Static fields for reflection, initialized once
    public static Constructor<?> builderConstructor;
    /**
     * Filled by loadScaleRotationBuilder, together with the other two handles.
     */
    public static Method setRotationMethod;
    public static Method buildMethod;

    public BaseConverter() {
        this.kind = 14;
    }

    // Read parcelable
    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // A leading int acts as a presence flag: 0 means null was written, and any other value
        // means the object's data follows and is read by the creator.
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    // Convert byte array to hex string
    public static String toHex(byte[] bytes) {
        // Each byte becomes exactly two lowercase hex digits, because %x on a Byte formats a
        // negative value as its unsigned form; e.g. {0x0a, -1} gives "0aff".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /* Return the serializable as a long array if it is an int or long array,
       otherwise null. */
    public static long[] toLongArray(Serializable serializable) {
        if (serializable instanceof int[]) {
            int[] ints = (int[]) serializable;
            long[] longs = new long[ints.length];
            for (int i = 0; i < ints.length; i++) {
                // Widening keeps each value exactly; {1, -2} becomes {1L, -2L}.
                longs[i] = ints[i];
            }
            return longs;
        } else if (serializable instanceof long[]) {
            // A long array is returned as the same instance, so later changes by the caller also
            // show in the original.
            return (long[]) serializable;
        } else {
            return null;
        }
    }

    // Decrypt RC4 encrypted data
    public static String decryptRc4(String encryptedData, String keyBase64, RSAPrivateKey rsaPrivateKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The RC4 key arrives Base64-encoded and RSA-encrypted, and is first unwrapped with the
        // private key through the AndroidOpenSSL provider; mode 2 is Cipher.DECRYPT_MODE.
        byte[] encryptedKey = Base64.decode(keyBase64, 0);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        cipher.init(2, rsaPrivateKey);
        byte[] decodedKey = cipher.doFinal(encryptedKey);

        byte[] encryptedText = Base64.decode(encryptedData, 0);
        // The unwrapped bytes become the RC4 key, and the Base64-decoded payload is decrypted and
        // read as UTF-8.
        SecretKeySpec secretKeySpec = new SecretKeySpec(decodedKey, "RC4");
        Cipher rc4Cipher = Cipher.getInstance("RC4");
        rc4Cipher.init(2, secretKeySpec);
        return new String(rc4Cipher.doFinal(encryptedText), "UTF-8");
    }

    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        // Before API 31 an edge effect has no stretch distance to report, so 0 is returned.
        return Build.VERSION.SDK_INT >= 31 ? EdgeEffectCompat.getDistance(edgeEffect) : 0.0f;
    }

    public static final Class toWrapperClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        // The cast to ClassReference means a KClass of any other implementation throws
        // ClassCastException.
        Class javaClass = ((ClassReference) kClass).getJClass();
        if (javaClass.isPrimitive()) {
            String name = javaClass.getName();
            // Dispatches on the name's hash code and confirms each candidate with equals; a
            // primitive maps to its wrapper, e.g. int to Integer and void to Void, while
            // non-primitive classes are returned unchanged.
            switch (name.hashCode()) {
                case 104431:
                    if (name.equals("int")) {
                        return Integer.class;
                    }
                case 3039496:
                    if (name.equals("byte")) {
                        return Byte.class;
                    }
                case 3052374:
                    if (name.equals("char")) {
                        return Character.class;
                    }
                case 3327612:
                    if (name.equals("long")) {
                        return Long.class;
                    }
                case 3625364:
                    if (name.equals("void")) {
                        return Void.class;
                    }
                case 64711720:
                    if (name.equals("boolean")) {
                        return Boolean.class;
                    }
                case 97526364:
                    if (name.equals("float")) {
                        return Float.class;
                    }
                case 109413500:
                    if (name.equals("short")) {
                        return Short.class;
                    }
                case -1325958191:
                    if (name.equals("double")) {
                        return Double.class;
                    }
            }
        }
        return javaClass;
    }

    public static String getInstallationId(Context context) {
        try {
            // Tries the secure Android ID first and falls back to the telephony device ID only
            // when isInvalidId rejects it.
            String string = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (isInvalidId(string)) {
                try {
                    string = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
                } catch (SecurityException e) {
                    // no READ_PHONE_STATE?
                }
            }

            if (!isInvalidId(string)) {
                // A usable raw ID is hashed into a name-based UUID, so the same device value
                // always yields the same string.
                string = UUID.nameUUIDFromBytes(string.getBytes("utf8")).toString();
            }

            if (isInvalidId(string)) {
                // When neither source gives a usable value, a random UUID is returned, so the
                // result differs from call to call.
                string = UUID.randomUUID().toString();
            }

            return string;

        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException(e2);
        }
    }

    public static boolean isInvalidId(String str) {
        // Null, empty and three fixed values are rejected; each rejection moves getInstallationId
        // on to its next fallback.
        return Strings.isNullOrEmpty(str)
                || str.equals("9774d56d682e549c")
                || str.equals("19764045b48c416a")
                || str.equals("4c819f3c-3053-392a-bd53-76fe657e3c88")
                ;
    }

    public static float onPullEdge(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later the compat call returns the distance the stretch effect actually
            // consumed.
            return EdgeEffectCompat.onPullDistance(edgeEffect, deltaDistance, displacement);
        }
        // Older versions only record the pull, and the full delta is reported back as consumed.
        EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    // Parse a GeoJSON object from a JSON object
    public static GeoJSONObject parseGeoJson(JSONObject json) {
        GeoJSONObject result;
        String str;
        // A missing or JSON-null "type" leaves str null, which matches no branch and ends in the
        // exception below with the text 'null'.
        if (json.isNull("type") || (str = (String)json.optString("type", null)) == null) {
            str = null;
        }
        // Type names match case-insensitively, so "point" and "POINT" both build a Point.
        boolean equalsIgnoreCase = "Point".equalsIgnoreCase(str);
        if (equalsIgnoreCase) {
            Point point = new Point();
            // A Point without a "coordinates" array is still returned, with a null position.
            JSONArray jsonArray = json.optJSONArray("coordinates");
            if (jsonArray != null) {
                result = point;
                point.setPosition(new Position(jsonArray));
            } else {
                point.setPosition((Position) null);
                result = point;
            }
        } else if ("MultiPoint".equalsIgnoreCase(str)) {
            // Each remaining type reads its own members from the JSON object through its
            // constructor.
            result = new MultiPoint(json);
        } else if ("LineString".equalsIgnoreCase(str)) {
            result = new LineString(json);
        } else if ("MultiLineString".equalsIgnoreCase(str)) {
            result = new MultiLineString(json);
        } else if ("Polygon".equalsIgnoreCase(str)) {
            result = new Polygon(json);
        } else if ("MultiPolygon".equalsIgnoreCase(str)) {
            result = new MultiPolygon(json);
        } else if ("GeometryCollection".equalsIgnoreCase(str)) {
            result = new GeometryCollection(json);
        } else if ("Feature".equalsIgnoreCase(str)) {
            result = new Feature(json);
        } else if ("FeatureCollection".equalsIgnoreCase(str)) {
            result = new FeatureCollection(json);
        } else {
            throw new IllegalArgumentException("The type '" + str + "' is not a valid GeoJSON type.");
        }
        return result;
    }

    // Lazily resolve and cache the media3 ScaleAndRotateTransformation builder via reflection
    public static void loadScaleRotationBuilder() throws ClassNotFoundException, NoSuchMethodException {
        // Returns early only when all three handles are cached; if any one is null, all three are
        // resolved again.
        if (builderConstructor != null && setRotationMethod != null && buildMethod != null) {
            // Already loaded
            return;
        }
        // Throws ClassNotFoundException when the media3 effect classes are absent, and
        // NoSuchMethodException when the builder lacks either method; fields assigned before the
        // failure keep their new values.
        Class<?> builderClass = Class.forName("androidx.media3.effect.ScaleAndRotateTransformation$Builder");
        builderConstructor = builderClass.getConstructor();
        setRotationMethod = builderClass.getMethod("setRotationDegrees", float.class);
        buildMethod = builderClass.getMethod("build");
    }
    // Read variable-length integer
    public static int readVariableLength(ParsableBitArray bitReader, int firstBits, int secondBits, int thirdBits) {
        // Every width must be at most 31, so each shift below stays within a positive int.
        Preconditions.checkArgument(Math.max(Math.max(firstBits, secondBits), thirdBits) <= 31);
        int firstMax = (1 << firstBits) - 1;
        int secondMax = (1 << secondBits) - 1;
        // Throws ArithmeticException when the largest encodable value, firstMax + secondMax +
        // 2^thirdBits, would overflow an int; the sum itself is discarded.
        IntMath.checkedAdd(IntMath.checkedAdd(firstMax, secondMax), 1 << thirdBits);
        // Returns -1 whenever the reader has too few bits left for the next stage.
        if (bitReader.bitsLeft() < firstBits) {
            return -1;
        }
        int value = bitReader.readBits(firstBits);
        // An all-ones value in a stage means the value continues into the next; with widths 5, 8,
        // 16, reading 31 then 10 gives 41, and 31 then 255 then 4 gives 290.
        if (value == firstMax) {
            if (bitReader.bitsLeft() < secondBits) {
                return -1;
            }
            int next = bitReader.readBits(secondBits);
            value += next;
            if (next == secondMax) {
                if (bitReader.bitsLeft() < thirdBits) {
                    return -1;
                }
                return bitReader.readBits(thirdBits) + value;
            }
        }
        return value;
    }

    // Skip header flags
    public static void skipHeaderFlags(ParsableBitArray bitReader) {
        // Skips a fixed 3 bits and then 8 bits before the two flags.
        bitReader.skipBits(3);

        bitReader.skipBits(8);

        // Both flags are read before either optional field is skipped, so the optional 5-bit and
        // 6-bit fields come after the two flag bits, in that order.
        boolean firstFlag = bitReader.readBit();
        boolean secondFlag = bitReader.readBit();
        if (firstFlag) {
            bitReader.skipBits(5);
        }

        if (secondFlag) {
            bitReader.skipBits(6);
        }
    }

    // Skip scaling list
    public static void skipScalingList(ParsableBitArray bitReader) {
        // The 2-bit mode selects the layout: 0 skips 6 bits, 1 skips 7 bits per entry, 2 parses
        // entries one by one, and 3 consumes nothing more.
        int mode = bitReader.readBits(2);
        if (mode == 0) {
            bitReader.skipBits(6);
            return;
        }

        // The count is the decoded value plus one, so an encoded 0 means one entry; a short read
        // yields -1 and therefore a count of 0.
        int count = readVariableLength(bitReader, 5, 8, 16) + 1;
        if (mode == 1) {
            bitReader.skipBits(count * 7);
            return;
        }

        if (mode == 2) {
            boolean flag = bitReader.readBit();
            // The flag picks a fine layout (unit 1, 8 angle bits) or a coarse one (unit 5, 6 angle
            // bits); e.g. a coarse angle field of 18 reads as 90.
            int scale = flag ? 1 : 5;
            int firstBits = flag ? 7 : 5;
            int angleBits = flag ? 8 : 6;

            for (int index = 0; index < count; index++) {
                int angle = 0;
                if (bitReader.readBit()) {
                    bitReader.skipBits(7);
                    angle = 0;
                } else {
                    // Short-circuit evaluation means the firstBits field is read only when the
                    // 2-bit prefix is 3, and one more bit is skipped only if that field is
                    // nonzero.
                    if (bitReader.readBits(2) == 3 && bitReader.readBits(firstBits) * scale != 0) {
                        bitReader.skipBit();
                    }
                    angle = bitReader.readBits(angleBits) * scale;

                    // Angles other than 0 and 180 carry an extra bit here and a further flag
                    // below.
                    if (angle != 0 && angle != 180) {
                        bitReader.skipBit();
                    }
                    bitReader.skipBit();
                }

                if (angle != 0 && angle != 180) {
                    if (bitReader.readBit()) {
                        // A set flag advances index once more, so this entry also accounts for the
                        // next one and the loop runs one time fewer.
                        index++;
                    }
                }
            }
        }
    }

    // Build ISO Period Formatter
    public static PeriodFormatter buildIsoPeriodFormatter() {
        // Created on first use; every later call returns the same formatter.
        if (periodFormatter == null) {
            periodFormatter = ISOPeriodFormat.standard();
        }
        return periodFormatter;
    }

    // Buffer starts with the given string
    public static boolean bufferStartsWith(GeoManager geoManager, String str, boolean withLength) {
        int length = str.length();
        // The buffer must hold the string plus the length byte when withLength is set; e.g. "abc"
        // with a prefix needs at least 4 bytes.
        if (geoManager.size() < length + (withLength ? 1 : 0)) {
            return false;
        }
        ByteBuffer buffer = geoManager.buffer;
        boolean matches = true;
        if (withLength) {
            // With a prefix, byte 0 read as unsigned must equal the string length.
            matches = (buffer.get(0) & 255) == length;
        }
        boolean result = matches;
        if (result) {
            int i = withLength ? 1 : 0;
            while (true) {
                result = matches;
                if (i >= length + (withLength ? 1 : 0)) {
                    break;
                }
                // Each buffer byte is compared with the char at the same offset minus the prefix;
                // the loop stops at the first mismatch, and result holds the last comparison.
                matches = buffer.get(i) == str.charAt(i - (withLength ? 1 : 0));
                result = matches;
                if (!matches) {
                    break;
                }
                i++;
            }
        }
        return result;
    }

    public static long roundedAdd(long instantLocal, long baseRefMilliseconds, long targetMilliseconds, int iExtendedRange) {
        int sdkInt = Util.SDK_INT;
        // The difference baseRef minus target is scaled by 1,000,000 / iExtendedRange, rounded
        // toward negative infinity, and added to instantLocal; e.g. a difference of -1 with a
        // range of 3 adds -333334.
        return instantLocal + Util.scaleLargeValue(baseRefMilliseconds - targetMilliseconds, 1000000L, iExtendedRange, RoundingMode.FLOOR);
    }

    public Chronology getChronology(Object chrono) {
        // Always ISO, whatever object is passed.
        return ISOChronology.getInstance();
    }

    public int[] getFields(LocalDateTime partial, Date obj, Chronology chrono, DateTimeFormatter writablePart) {
        // Ignores the formatter and delegates to computeFields.
        return computeFields(partial, obj, chrono);
    }

    public long getCurrentMillis(Object clone, Chronology chrono) {
        // Subclasses can override this to give computeFields a different clock.
        return System.currentTimeMillis();
    }

    public int[] computeFields(LocalDateTime partial, Date obj, Chronology chrono) {
        // The date argument reaches only getCurrentMillis, and the base version ignores it.
        long currentMillis = getCurrentMillis(obj, chrono);
        // chrono must be a BaseChronology, or a ClassCastException is thrown.
        BaseChronology chronology = (BaseChronology) chrono;
        int[] iArr = new int[4];
        // Reads the first four field types of partial, so partial needs at least four fields; each
        // field is evaluated in the given chronology at the current instant.
        for (int i = 0; i < 4; i++) {
            iArr[i] = partial.getFieldType(i).getField(chronology).get(currentMillis);
        }
        return iArr;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 14:
                // Shows the supported type's name, or "null" when getSupportedType returns null;
                // e.g. "Converter[java.util.Date]".
                return CommonUtils.appendTwoStrings(new StringBuilder("Converter["), getSupportedType() == null ? "null" : getSupportedType().getName(), "]");
            default:
                return super.toString();
        }
    }
}
