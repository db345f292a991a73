/*
 * Static helpers around the device. getController picks one DeviceBase implementation from the
 * Build manufacturer, brand and model and caches it in controller; init, getManager and
 * getDeviceInfo all return or wrap that same instance. init also stores appContext, which the
 * kiosk and shell checks read, so it must run before them. The other methods are independent
 * utilities: reading emoji metadata from a font buffer, parsing projection meshes from a binary
 * box, counting log rows, span, DOM and comparison helpers, and a cached reflective check of
 * whether tracing is enabled.
 */
package app.device;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Trace;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.TooltipCompat;
import androidx.emoji2.text.flatbuffer.MetadataList;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.dash.manifest.Representation;

import app.amazon.AmazonDeviceController;
import amino.AminoDevice;
import app.device2.DeviceControl;
import dscs.DscsDevice;
import device.control.QuavalorDeviceService;
import hisense.HisenseDevice;
import projection.Mesh;
import app.stat.AppDatabaseHelper;
import tpv.TpvDevice;
import app.rdm.QuavalorApi;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Inflater;

import org.joda.time.LocalDateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.signage.lab.R;

import superuser.RootChecker;

import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;

public abstract class DeviceUtils {
    /**
     * Built once by getController and never replaced afterwards; it is null until the first call.
     */
    public static DeviceBase controller = null;

    // The application context (init), kept for the checks that take no context
    public static Context appContext = null;

    // Set by Player.onCreate: a television (leanback) device, whose TV inputs videoin plays
    public static boolean wasChecked = false;

    /**
     * Cache for isTraceEnabled's reflective path: the TRACE_TAG_APP value and the
     * isTagEnabled(long) method. Once isTagEnabledMethod is set, later calls skip Trace.isEnabled
     * and use these directly.
     */
    public static long lastTraceTag = 0;
    public static Method isTagEnabledMethod = null;

    /**
     * Filled lazily by getStartTime and null until then.
     */
    public static LocalDateTime startTime = null;

    public abstract Constructor findConstructor(Class cls);

    public abstract Method findMethod(Class cls, Field field);

    public abstract String[] getFieldNames(Class cls);

    public abstract boolean isFieldPresent(Class cls);

    /**
     * Replaces rather than stacks: only spans of the same class with exactly the same start, end
     * and flags value 33 are removed. Spans of that class with other bounds or flags stay. The new
     * span is then set with those same flags, so repeated calls on one range leave a single span.
     */
    public static void setUniqueSpan(SpannableStringBuilder spannableStringBuilder, Object obj, int i, int i2) {
        Class<?> cls = obj.getClass();
        for (Object obj2 : spannableStringBuilder.getSpans(i, i2, cls)) {
            if (spannableStringBuilder.getSpanStart(obj2) == i && spannableStringBuilder.getSpanEnd(obj2) == i2 && spannableStringBuilder.getSpanFlags(obj2) == 33) {
                spannableStringBuilder.removeSpan(obj2);
            }
        }
        spannableStringBuilder.setSpan(obj, i, i2, 33);
    }

    /**
     * Only delegates to DashUtil.buildDataSpec and returns its DataSpec for the representation's
     * ranged uri resolved against baseUrl, passing flags and the map through unchanged.
     */
    public static DataSpec buildMediaSource(Representation representation, String baseUrl, RangedUri rangedUri, int flags, ImmutableMap immutableMap) {
        return DashUtil.buildDataSpec(representation, baseUrl, rangedUri, flags, immutableMap);
    }

    /**
     * Accepts null and swallows an IOException from close, so it can run in cleanup paths without
     * replacing an exception already in flight.
     */
    public static void closeQuietly(DataSource cameraResource) {
        try {
            if (cameraResource != null) {
                cameraResource.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Orders null before any non-null value. Identical references, including two nulls, give 0
     * without calling compareTo. Example: (null, "a") gives -1, ("a", null) gives 1, and ("a",
     * "b") gives "a".compareTo("b").
     */
    public static int compareNullable(Comparable comparable, Comparable comparable2) {
        return comparable == comparable2 ? 0 : comparable == null ? -1 : comparable2 == null ? 1 : comparable.compareTo(comparable2);
    }

    /**
     * Looks at direct children only, not deeper descendants. It keeps elements named "action" in
     * any letter case and skips text and comment nodes. It returns an empty list when none match.
     */
    public static ArrayList getActionNodes(Element element) {
        ArrayList arrayList = new ArrayList();
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if ((item instanceof Element) && ((Element) item).getNodeName().equalsIgnoreCase("action")) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    /**
     * Both the synchronized modifier and the inner block lock on DeviceUtils.class, so concurrent
     * first calls still build a single controller.
     */
    public static synchronized DeviceBase getController(Context context) {
        DeviceBase baseVar;
        synchronized (DeviceUtils.class) {
            // Only the first call builds anything, so the context passed then is the one the
            // controller keeps; contexts passed to later calls are ignored.
            if (controller == null) {
                // Tests run in this order and the first match wins; a device matching none of them
                // gets the plain DeviceBase.
                if (isHisenseDevice()) {
                    controller = new DscsDevice(context);
                } else if (Build.BRAND.equalsIgnoreCase("Hisense") && Build.MODEL.startsWith("DM")) {
                    controller = new HisenseDevice(context);
                } else if (isTpvDevice()) {
                    controller = new TpvDevice(context);
                } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                    // Sony and Vestel share DeviceControl and are told apart only by the second
                    // argument, 0 or 1.
                    controller = new DeviceControl(context, 0);
                } else if (Build.MANUFACTURER.equalsIgnoreCase("Vestel")) {
                    controller = new DeviceControl(context, 1);
                } else if (Build.MANUFACTURER.equalsIgnoreCase("Amino")) {
                    controller = new AminoDevice(context);
                } else if (isQuavalorDevice()) {
                    QuavalorDeviceService quavalor = new QuavalorDeviceService(context);
                    // The context is also assigned directly on the service after construction,
                    // before the api is created.
                    quavalor.context = context;
                    Log2.tag("Quavalor").info("create");
                    // A failed VendorApi.create is only logged. The Quavalor controller is still
                    // installed without that api and is not rebuilt on later calls.
                    try {
                        quavalor.rdmService = QuavalorApi.create(context);
                    } catch (Exception e) {
                        Log2.tag("Quavalor").error("init: e = %s", new Object[]{e.getMessage()});
                    }
                    controller = quavalor;
                } else if (isAmazonDevice()) {
                    controller = new AmazonDeviceController(context);
                } else {
                    controller = new DeviceBase(context);
                }
            }
            baseVar = controller;
        }
        return baseVar;
    }

    /**
     * Storing appContext before building the controller means the static checks below can read it,
     * and later getController calls return the cached instance.
     */
    public static void init(Context context) {
        appContext = context;
        getController(context);
    }

    public static DeviceBase getManager(Context context) {
        return getController(context);
    }

    /**
     * Each call wraps the shared controller in a new DeviceInfo; the controller itself is not
     * copied.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        return new DeviceInfo(getController(context));
    }

    /**
     * Fixed on the first call at one year before that moment; later calls return that same value.
     */
    public static LocalDateTime getStartTime() {
        if (startTime == null) {
            startTime = new LocalDateTime().minusYears(1);
        }
        return startTime;
    }

    /**
     * Manufacturer and model are compared ignoring case, and both must match.
     */
    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.equalsIgnoreCase("AFKLNK");
    }

    public static boolean isQuavalorDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Quavalor") && Build.MODEL.equalsIgnoreCase("DN83");
    }

    public static boolean isHisenseDevice() {
        return Build.MODEL.equalsIgnoreCase("dscs9x") || Build.MODEL.equalsIgnoreCase("dscs95");
    }

    public static boolean isTpvDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("TPV");
    }

    public static boolean isPhilips() {
        return Build.BRAND.equalsIgnoreCase("Philips");
    }

    // A device owner app may start activities from the background without the overlay permission
    public static boolean isKioskDevice() {
        return DeviceAdmin.isDeviceAdmin(appContext);
    }

    // Files stored outside the app's own directory
    public static boolean needsAllFilesAccess() {
        return XmdsConfig.externalStorage;
    }

    // The cases in which DeviceAdmin.runShell gets a shell: system uid, device owner or su
    public static boolean canRunShell() {
        // The checks short-circuit in order: the is_system_uid resource, then device admin, then
        // the su probe, which runs only when both earlier checks are false. It reads appContext,
        // so init must have run.
        return appContext.getResources().getBoolean(R.bool.is_system_uid) || DeviceAdmin.isDeviceAdmin(appContext)
                || RootChecker.isAccessible(RootChecker.findBinary("su", RootChecker.searchPaths), true);
    }

    // The settings that run shell commands are offered only where a shell can be had
    public static boolean isSupportedDevice() {
        return canRunShell();
    }

    // Before Android 9 a listed provider is taken as enabled
    public static boolean usesLegacyProviders() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    /**
     * Walks a font's table directory to the meta table, then its entries to the first tag checked
     * below, and returns the FlatBuffer MetadataList at that entry. It throws IOException when
     * there are more than 100 tables, no meta table, or no matching entry.
     */
    public static MetadataList readMetadata(MappedByteBuffer mappedByteBuffer) throws IOException {
        // The duplicate shares content but has its own position and byte order, so the caller's
        // buffer position and order are left untouched.
        ByteBuffer duplicate = mappedByteBuffer.duplicate();
        duplicate.order(ByteOrder.BIG_ENDIAN);
        // Skips the 4-byte version field; the next unsigned 16-bit value is the table count.
        duplicate.position(duplicate.position() + 4);
        int tableCount = duplicate.getShort() & 65535;
        if (tableCount <= 100) {
            // Skips the remaining 6 header bytes, leaving the reader at the first 16-byte table
            // record.
            duplicate.position(duplicate.position() + 6);
            long metaOffset = -1;
            int tableIndex = 0;
            while (true) {
                if (tableIndex >= tableCount) {
                    break;
                }
                // Each record is read as tag, 4 skipped bytes, a 32-bit offset taken as unsigned,
                // then 4 more skipped bytes: 16 bytes in all.
                int tag = duplicate.getInt();
                duplicate.position(duplicate.position() + 4);
                long offset = ((long) duplicate.getInt()) & 4294967295L;
                duplicate.position(duplicate.position() + 4);
                // 'meta' table
                if (1835365473 == tag) {
                    metaOffset = offset;
                    break;
                }
                tableIndex++;
            }
            if (-1 != metaOffset) {
                // Adds the difference between metaOffset and the current position, which moves the
                // reader to metaOffset.
                duplicate.position(duplicate.position() + ((int) (metaOffset - ((long) duplicate.position()))));
                // Skips 12 bytes of the meta header to reach its unsigned 32-bit entry count.
                duplicate.position(duplicate.position() + 12);
                long entryCount = ((long) duplicate.getInt()) & 4294967295L;
                // Each entry is a tag, an unsigned offset and a skipped 4-byte value; the loop
                // returns at the first matching tag.
                for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                    int entryTag = duplicate.getInt();
                    long entryOffset = ((long) duplicate.getInt()) & 4294967295L;
                    duplicate.getInt();
                    // 'Emji' or 'emji' entry
                    if (1164798569 == entryTag || 1701669481 == entryTag) {
                        // Entry offsets count from the start of the meta table, hence the sum. For
                        // example, meta at 1000 with entry offset 40 gives position 1040.
                        duplicate.position((int) (entryOffset + metaOffset));
                        return MetadataList.getRootAsMetadataList(duplicate);
                    }
                }
                throw new IOException("Cannot read metadata.");
            }
            throw new IOException("Cannot read metadata.");
        }
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Returns the meshes found in a versioned box list, or null on malformed input. Null results
     * from a non-zero first byte, an encoding other than the two checked, a failed inflate, a bad
     * box size, or any mesh that fails a bounds check. Boxes of other types are skipped, so valid
     * input without mesh boxes gives an empty list.
     */
    public static ArrayList parseMp4Metadata(ParsableByteArray input) {
        ParsableByteArray data = input;
        if (input.readUnsignedByte() != 0) {
            return null;
        }
        input.skipBytes(7);
        int encoding = input.readInt();
        if (encoding == 1684433976) {
            // 'dfl8': the payload is raw-deflate compressed
            data = new ParsableByteArray();
            // end() in the finally block releases the inflater's native memory even when inflating
            // throws. After inflating, data reads the inflated bytes; on the 'raw ' path it stays
            // the input array.
            Inflater inflater = new Inflater(true);
            boolean inflated;
            try {
                inflated = Util.inflate(input, data, inflater);
            } finally {
                inflater.end();
            }
            if (!inflated) {
                return null;
            }
        } else if (encoding != 1918990112) {
            // neither 'dfl8' nor 'raw '
            return null;
        }
        ArrayList arrayList = new ArrayList();
        int position = data.getPosition();
        int limit = data.limit();
        int nextPosition;
        for (; position < limit; position = nextPosition) {
            // Each box starts with a 32-bit size covering the whole box. For example, a size of
            // 100 read at position 20 puts the next box at 120.
            nextPosition = data.readInt() + position;
            // A size of zero or less would not advance the loop, and one past limit would overrun
            // it, so either case rejects the whole input.
            if (nextPosition <= position || nextPosition > limit) {
                return null;
            }
            // 'mesh' box
            if (data.readInt() == 1835365224) {
                Mesh mesh = null;
                parse:
                {
                    // At most 10000 vertex values, each a 32-bit float stored as its int bits.
                    int vertexCount = data.readInt();
                    if (vertexCount < 0 || vertexCount > 10000) {
                        break parse;
                    }
                    float[] vertices = new float[vertexCount];
                    for (int v = 0; v < vertexCount; v++) {
                        vertices[v] = Float.intBitsToFloat(data.readInt());
                    }
                    // Each coordinate is five vertex indices: three position components, then two
                    // texture components, as copied out below.
                    int coordinateCount = data.readInt();
                    if (coordinateCount < 0 || coordinateCount > 32000) {
                        break parse;
                    }
                    double log2 = Math.log(2.0d);
                    // Bits per index are ceil(log2(2 * vertexCount)) so a zigzag delta fits. For
                    // example, 100 vertices give log2(200) ≈ 7.64, so 8 bits.
                    int vertexIndexBits = (int) Math.ceil(Math.log(vertexCount * 2.0d) / log2);
                    byte[] bytes = data.getData();
                    // The bit reader spans the whole backing array from data's byte position. Its
                    // reads do not move data, which is why data.setPosition(nextPosition) runs
                    // after each box.
                    ParsableBitArray bitReader = new ParsableBitArray(bytes, bytes.length);
                    bitReader.setPosition(data.getPosition() * 8);
                    float[] coordinates = new float[coordinateCount * 5];
                    int[] lastIndices = new int[5];
                    int coordinateIndex = 0;
                    for (int c = 0; c < coordinateCount; c++) {
                        for (int component = 0; component < 5; component++) {
                            // Each of the five components keeps its own running index, starting at
                            // 0, and each delta is added to it.
                            int previous = lastIndices[component];
                            int encoded = bitReader.readBits(vertexIndexBits);
                            // zigzag-encoded delta from the previous index of this component
                            int index = ((encoded >> 1) ^ -(encoded & 1)) + previous;
                            // Encoded 3 decodes to -2 and encoded 4 to +2. An index outside 0 to
                            // vertexCount - 1 abandons the mesh.
                            if (index >= vertexCount || index < 0) {
                                break parse;
                            }
                            coordinates[coordinateIndex] = vertices[index];
                            lastIndices[component] = index;
                            coordinateIndex++;
                        }
                    }
                    // Rounds the bit position up to the next whole byte, for example 13 becomes
                    // 16.
                    bitReader.setPosition((bitReader.getPosition() + 7) & ~7);
                    int subMeshCount = bitReader.readBits(32);
                    // each sub-mesh header takes at least 48 bits of the remaining data
                    if (subMeshCount < 0 || subMeshCount > (bytes.length * 8L - bitReader.getPosition()) / 48) {
                        break parse;
                    }
                    Mesh.SubMesh[] subMeshes = new Mesh.SubMesh[subMeshCount];
                    for (int s = 0; s < subMeshCount; s++) {
                        // Sub-mesh header: 8-bit texture id, 8-bit draw mode and 32-bit index
                        // count, 48 bits in all, matching the bound checked above.
                        int textureId = bitReader.readBits(8);
                        int drawMode = bitReader.readBits(8);
                        int indexCount = bitReader.readBits(32);
                        if (indexCount < 0 || indexCount > 128000) {
                            break parse;
                        }
                        // Same sizing rule as above, but over coordinateCount, since these deltas
                        // index coordinates rather than vertices.
                        int coordinateIndexBits = (int) Math.ceil(Math.log(coordinateCount * 2.0d) / log2);
                        float[] positions = new float[indexCount * 3];
                        float[] textureCoords = new float[indexCount * 2];
                        // The running index resets to 0 for each sub-mesh and accumulates across
                        // that sub-mesh's indices.
                        int index = 0;
                        for (int t = 0; t < indexCount; t++) {
                            int encoded = bitReader.readBits(coordinateIndexBits);
                            index = ((encoded >> 1) ^ -(encoded & 1)) + index;
                            if (index < 0 || index >= coordinateCount) {
                                break parse;
                            }
                            // Each index expands to three position floats and two texture floats,
                            // both taken from the five-float coordinate.
                            int positionOffset = t * 3;
                            int coordinateOffset = index * 5;
                            positions[positionOffset] = coordinates[coordinateOffset];
                            positions[positionOffset + 1] = coordinates[coordinateOffset + 1];
                            positions[positionOffset + 2] = coordinates[coordinateOffset + 2];
                            int textureOffset = t * 2;
                            textureCoords[textureOffset] = coordinates[coordinateOffset + 3];
                            textureCoords[textureOffset + 1] = coordinates[coordinateOffset + 4];
                        }
                        subMeshes[s] = new Mesh.SubMesh(textureId, positions, textureCoords, drawMode);
                    }
                    mesh = new Mesh(subMeshes);
                }
                // Any failed check leaves mesh null, and one bad mesh discards the whole result,
                // not just that box.
                if (mesh == null) {
                    return null;
                }
                arrayList.add(mesh);
            }
            data.setPosition(nextPosition);
        }
        return arrayList;
    }

    public static void setTooltip(View view, CharSequence charSequence) {
        TooltipCompat.setTooltipText(view, charSequence);
    }

    /**
     * Counts rows in the "log" table of the app database. Any exception, including one while
     * opening the database, is logged and reported as 0, so 0 can also mean the count failed.
     */
    public static long getTotalRecorded(Context context) {
        try {
            return DatabaseUtils.queryNumEntries(AppDatabaseHelper.getInstance(context).getDatabase(), "log");
        } catch (Exception e) {
            Log.e("LogStatus", "getTotalRecorded: failed to count, returning 0", e);
            return 0;
        }
    }

    public static boolean isTraceEnabled() {
        try {
            // While nothing is cached, Trace.isEnabled is tried first. Where the platform lacks
            // it, the linkage error is caught and the reflective path below runs instead.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
        }
        boolean z = false;
        try {
            if (isTagEnabledMethod == null) {
                // The field and method are looked up once and kept in the static fields for later
                // calls.
                lastTraceTag = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            return ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(lastTraceTag))).booleanValue();
        } catch (Exception e2) {
            // An exception thrown inside isTagEnabled itself is rethrown unchecked. Lookup or
            // access failures are only logged, and the method returns false.
            if (e2 instanceof InvocationTargetException) {
                Throwable cause = e2.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(e2.getCause());
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e2);
            return z;
        }
    }

}
