/*
 * A multi-purpose holder whose int kind, fixed at construction, decides what the two untyped slots
 * primary and secondary contain; every instance method casts those slots to the types it expects,
 * so a method only works on an instance built by the matching constructor. Static helpers match
 * string regions, write replacement characters, and read or write an install-history table. One
 * group builds date-time formats: append methods push printer/parser pairs into the list in
 * primary and clear the build result cached in secondary, which build, toPrinter and toParser
 * recompute on demand. Other methods keep a synchronized linked queue (head in primary, tail in
 * secondary), resolve loopback socket addresses, create asynchronous MediaCodec adapters,
 * serialize event messages, set up RTSP tracks and timelines, forward Endpoint calls to a
 * delegate, and schedule or cancel selector timers.
 */
package holder;

import adapters.SharedHolder;

import address.AddressProtocol;
import address.BoundAddress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Trace;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.emoji2.text.EmojiMetadata;
import androidx.emoji2.text.TypefaceEmojiSpan;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.offline.FilterableManifest;
import androidx.media3.exoplayer.source.SampleQueue;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.viewpager.widget.ViewPager;

import buffers.DataBlock;

import callbacks.ResultCallback;

import codec.AsyncCodecAdapter;
import codec.BufferEnqueuer;
import codec.CodecAdapterFactory;
import codec.ThreadedBufferEnqueuer;

import com.google.common.base.Ascii;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import defaults.DefaultFactory;

import emojitext.EditableFactoryHolder;
import emojitext.EmojiTextWatcher;

import engine.ContextHolder;
import engine.ZmtpEngine;

import extractor.ExtractorSink;

import hls.ParserFactory;
import hls.PlaylistParser;
import hls.SegmentPlaylist;
import hls.VariantPlaylist;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import connection.ConnectionManager;
import connection.TempFileEntry;

import loading.ResponseParser;


import org.joda.time.DateTimeFieldType;

import poll.Endpoint;

import app.net.selector.SelectorThread;
import app.net.selector.TimerInfo;

import queue.QueueNode;

import rtsp.DataLoadable;
import rtsp.MediaSection;
import rtsp.PeriodTask;
import rtsp.RtspPeriod;
import rtsp.RtspSession;
import rtsp.SdpInfo;
import rtsp.TimelineState;
import rtsp.TimingRange;
import rtsp.TrackInfo;
import rtsp.TrackLoader;
import rtsp.TransportFactory;

import app.stat.AppDatabaseHelper;

import supplier.ValueSource;

import app.util.ContentSyncer;

import support.ExtensionLoader;
import support.InsetsListener;
import support.InsetsSnapshot;
import support.SessionListener;
import support.ViewSupport;

import timeformat.AlternativesParser;
import timeformat.CharLiteral;
import timeformat.CompositeFormat;
import timeformat.DigitRangeField;
import timeformat.FieldParser;
import timeformat.FieldText;
import timeformat.FixedWidthNumber;
import timeformat.ParserAdapter;
import timeformat.ParserPart;
import timeformat.PrinterPart;
import timeformat.ScreenMetrics;
import timeformat.TextLiteral;
import timeformat.VariableWidthNumber;
import timeformat.ZeroPaddedNumber;

import uk.org.galrivio.xmds.XmdsConfig;

import zmq.Msg;
import zmq.ZMQ;

// 通用持有者：kind 决定 primary / secondary 的具体用途
public final class TypedHolder
        implements ParserFactory, CodecAdapterFactory, Endpoint, ResultCallback, ResponseParser, ExtractorSink,
        ValueSource, InsetsListener, BoundAddress {

    public static TypedHolder instance;
    /**
     * Set once by the constructor; it selects how primary and secondary are read, and toString
     * gives custom text only for kinds 8, 9 and 25.
     */
    public final int kind;
    /**
     * Its type depends on kind: for example the element list of the format builder, the queue
     * head, a Supplier of HandlerThread for the codec factory, the byte stream for event
     * serialization, or the RTSP handler.
     */
    public Object primary;
    /**
     * Its type depends on kind: for example the cached build result, the queue tail, the RTSP
     * session or period, or the Endpoint delegate that forwardInput, forwardOutput, forwardFlush,
     * release and onTimer pass calls to.
     */
    public Object secondary;
    public Object map;
    public Object context;

    /**
     * The char argument only picks this overload; both slots stay null, so the caller fills them,
     * as recordInstall does right after creating its kind 17 holder.
     */
    public TypedHolder(char unused, int kind) {
        this.kind = kind;
    }

    /**
     * The pre-decrement makes the loop append exactly i copies of U+FFFD, for example three for i
     * = 3, and nothing at all for any i of zero or below.
     */
    public static void appendReplacementChars(Appendable appendable, int i) throws IOException {
        while (--i >= 0) {
            appendable.append('\ufffd');
        }
    }

    /**
     * Case-sensitive test that prefix occurs in a starting at aOffset. It returns false early when
     * fewer than prefix.length() chars remain, so charAt never reads past the end. Example: a =
     * "12:30", aOffset = 2, prefix = ":3" compares ':' then '3' and returns true.
     */
    public static boolean regionMatches(String a, int aOffset, String prefix) {
        int i = aOffset;
        int i2 = 0;
        int length = prefix.length();
        if (a.length() - i < length) {
            return false;
        }
        while (i2 < length) {
            if (a.charAt(i) != prefix.charAt(i2)) {
                return false;
            }
            i++;
            i2++;
        }
        return true;
    }

    /**
     * Same bounds rule as regionMatches, but unequal chars still match when their upper-case forms
     * agree or when the lower-case forms of those upper-case forms agree. Example: 'a' against 'A'
     * passes at the first upper-case check.
     */
    public static boolean regionMatchesIgnoreCase(String a, int aOffset, String prefix) {
        int i = aOffset;
        int i2 = 0;
        int length = prefix.length();
        if (a.length() - i < length) {
            return false;
        }
        while (i2 < length) {
            char charAt = a.charAt(i);
            char charAt2 = prefix.charAt(i2);
            if (charAt != charAt2) {
                char upperCase = Character.toUpperCase(charAt);
                char upperCase2 = Character.toUpperCase(charAt2);
                // The second, lower-case comparison catches letters whose upper-case mapping alone
                // does not make them equal.
                if (upperCase != upperCase2 && Character.toLowerCase(upperCase) != Character.toLowerCase(upperCase2)) {
                    return false;
                }
            }
            i2++;
            i++;
        }
        return true;
    }

    /**
     * Reads only the newest history row (ordered by installdt descending, limit 1) and returns
     * true only when its apklocation equals apkLocation. An empty table, a different path or any
     * exception gives false.
     */
    public static boolean isApkLocationRecorded(Context context, String apkLocation) {
        try {
            String[] strArr = {"apklocation"};
            Cursor query = AppDatabaseHelper.getInstance(context).getDatabase().query("history", strArr, null, null, null, null, "installdt DESC", "1");
            try {
                // A null apklocation in that row throws here, and the outer catch turns that into
                // false.
                if (query.moveToFirst() && query.getString(0).equals(apkLocation)) {
                    query.close();
                    return true;
                }
                query.close();
                return false;
            } catch (Throwable th) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        } catch (Exception e) {
            // The error is not propagated; its message is kept in a static lastError field and the
            // caller just sees false.
            XmdsConfig.lastError = e.getMessage();
            return false;
        }
    }

    /**
     * Inserts one history row holding the path and the current time. Any exception is swallowed,
     * so the caller cannot tell whether the insert happened.
     */
    public static void recordInstall(Context context, String apkLocation) {
        // A kind 17 holder serves here only as a local pair: the path in primary and the install
        // time in secondary.
        TypedHolder installHistory = new TypedHolder('\0', 17);
        installHistory.primary = apkLocation;
        installHistory.secondary = new Date();

        try {
            // isApkLocationRecorded sorts on this text, and the zero-padded, largest-unit-first
            // yyyy-MM-dd HH:mm:ss layout keeps string order equal to time order.
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            ContentValues contentValues = new ContentValues();
            contentValues.put("apklocation", (String) installHistory.primary);
            contentValues.put("installdt", simpleDateFormat.format((Date) installHistory.secondary));
            AppDatabaseHelper.getInstance(context).getWritableDatabase().insert("history", null, contentValues);
        } catch (Exception unused) {
        }
    }

    /**
     * An empty string adds nothing. A single char becomes a CharLiteral and a longer string a
     * TextLiteral; either way appendParser adds it as both printer and parser.
     */
    public void appendString(String str) {
        int length = str.length();
        if (length != 0) {
            if (length != 1) {
                appendParser(new TextLiteral(str));
            } else {
                appendParser(new CharLiteral(str.charAt(0)));
            }
        }
    }

    /**
     * Returns the address resolved for the first host by the String constructor (kind 25).
     */
    @Override
    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) this.secondary;
    }

    /**
     * Adds a parser-only element: the printer slot gets null and the parser slot an
     * AlternativesParser over the given parser plus a null second entry.
     */
    public void setParser(FieldParser parser) {
        if (parser == null) {
            throw new IllegalArgumentException("No parser supplied");
        }
        ParserPart parserPart = parser;
        setPrinterAndParser(null, new AlternativesParser(new ParserPart[]{parserPart, null}));
    }

    /**
     * i is the minimum digit count and i2 the maximum, raised to i when smaller. A minimum of 0 or
     * 1 uses VariableWidthNumber; a larger one uses ZeroPaddedNumber with i as its padding width.
     * This passes true where appendUnsignedDigits passes false. Example: (field, 2, 1) raises i2
     * to 2, giving ZeroPaddedNumber(field, 2, true, 2).
     */
    public void appendDigits(DateTimeFieldType dateTimeFieldType, int i, int i2) {
        if (i2 < i) {
            i2 = i;
        }
        // A negative minimum is rejected, and so is (0, 0), because i2 is still 0 after the raise.
        if (i < 0 || i2 <= 0) {
            throw new IllegalArgumentException();
        }
        if (i <= 1) {
            appendParser(new VariableWidthNumber(dateTimeFieldType, i2, true));
        } else {
            appendParser(new ZeroPaddedNumber(dateTimeFieldType, i2, true, i));
        }
    }

    /**
     * Adds a FieldText for the field, with flag false, as both printer and parser.
     */
    public void appendTextField(DateTimeFieldType dateTimeFieldType) {
        appendParser(new FieldText(dateTimeFieldType, false));
    }

    /**
     * Finds the stored timer entry equal to (this, i). The source map gives the key an entry is
     * filed under, extra maps that key to its list of entries, and indexOf on an equal probe picks
     * out the stored instance. That instance is flagged cancelled, not removed. If no key is
     * found, nothing changes.
     */
    public void markCompleted(int i) {
        SelectorThread scheduler = (SelectorThread) this.primary;
        TimerInfo entry = new TimerInfo(this, i);
        ContentSyncer contentSyncer = scheduler.timers;
        Comparable comparable = (Comparable) ((HashMap) contentSyncer.source).get(entry);
        if (comparable != null) {
            List list = (List) ((HashMap) contentSyncer.extra).get(comparable);
            entry = (TimerInfo) list.get(list.indexOf(entry));
        } else {
            entry = null;
        }
        if (entry != null) {
            entry.cancelled = true;
        }
    }

    /**
     * Closes each entry's stream and then deletes its file. A failed delete is only logged as a
     * warning, so the loop carries on. The list is cleared afterwards, which drops entries whose
     * files could not be deleted as well.
     */
    public void deleteTempFiles() {
        ArrayList arrayList = (ArrayList) this.secondary;
        for (TempFileEntry entry : (ArrayList<TempFileEntry>) arrayList) {
            try {
                ConnectionManager.closeQuietly(entry.stream);
                File file = entry.file;
                if (!file.delete()) {
                    throw new Exception("could not delete temporary file: " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                ConnectionManager.logger.log(Level.WARNING, "could not delete file ", e);
            }
        }
        arrayList.clear();
    }

    /**
     * Creates the codec by name, picks a buffer enqueuer, wraps both in an AsyncCodecAdapter that
     * gets its HandlerThread from the supplier in primary, and then configures it.
     */
    @Override
    public AsyncCodecAdapter createCodec(MediaCodecAdapter.Configuration configuration) throws IOException {
        String codecName = configuration.codecInfo.name;
        AsyncCodecAdapter adapter = null;
        MediaCodec mediaCodec = null;
        try {
            Trace.beginSection("createCodec:" + codecName);
            mediaCodec = MediaCodec.createByCodecName(codecName);
            Format format = configuration.format;
            int sdkInt = Util.SDK_INT;
            BufferEnqueuer enqueuer;
            int flags;
            // Below SDK 34, and on SDK 34 for non-video formats, a ThreadedBufferEnqueuer on a
            // HandlerThread from secondary is used with configure flags 0. Otherwise a kind 12
            // SharedHolder is the enqueuer and flags is 4. Example: SDK 34 with an audio format
            // takes the threaded branch, while SDK 34 with video takes the SharedHolder branch.
            if (sdkInt < 34 || (sdkInt < 35 && !MimeTypes.isVideo(format.sampleMimeType))) {
                enqueuer = new ThreadedBufferEnqueuer(mediaCodec, (HandlerThread) ((Supplier) this.secondary).get());
                flags = 0;
            } else {
                enqueuer = new SharedHolder(mediaCodec, 12);
                flags = 4;
            }
            adapter = new AsyncCodecAdapter(mediaCodec, (HandlerThread) ((Supplier) this.primary).get(), enqueuer);
            // The trace section ends before configure, so only codec and adapter creation is
            // traced.
            Trace.endSection();
            AsyncCodecAdapter.configure(adapter, configuration.mediaFormat, configuration.surface, configuration.crypto, flags);
            return adapter;
        } catch (Exception e) {
            // If the adapter was never built, only the raw codec is released; once it exists, the
            // adapter's release is used instead.
            if (adapter == null) {
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
            } else {
                adapter.release();
            }
            throw e;
        }
    }

    /**
     * Uses the kind 6 stream pair. The shared buffer is reset, then the method writes the scheme
     * id and the value (null written as empty), each followed by a zero byte, then duration and id
     * as 8-byte big-endian longs, then the raw data. writeBytes keeps only the low byte of each
     * char. toByteArray returns a copy, so the result survives the next reset.
     */
    public byte[] serializeEventMessage(EventMessage eventMessage) {
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.primary;
        byteArrayOutputStream.reset();
        DataOutputStream dataOutputStream = (DataOutputStream) this.secondary;
        try {
            dataOutputStream.writeBytes(eventMessage.schemeIdUri);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeBytes(eventMessage.value != null ? eventMessage.value : "");
            dataOutputStream.writeByte(0);
            dataOutputStream.writeLong(eventMessage.durationMs);
            dataOutputStream.writeLong(eventMessage.id);
            dataOutputStream.write(eventMessage.messageData);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Queue guarded by this object's monitor: an append goes after the tail, and an empty queue
     * gets the node as both head and tail. A head without a tail breaks the rule that both ends
     * are null or both are set, so it throws. notifyAll wakes any thread waiting on this object.
     */
    public synchronized void appendNode(QueueNode node) {
        if (((QueueNode) this.secondary) != null) {
            ((QueueNode) this.secondary).next = node;
            this.secondary = node;
        } else if (((QueueNode) this.primary) != null) {
            throw new IllegalStateException("Head present, but no tail");
        } else {
            this.primary = node;
            this.secondary = node;
        }
        notifyAll();
    }

    /**
     * Under the AtomicBoolean's lock, the constructor is requested from the loader unless the flag
     * is already set. ClassNotFoundException sets the flag, so every later call returns null at
     * once without asking the loader again. Other load errors are wrapped and rethrown.
     */
    public Extractor createExtractor(Object... argumentsForCurrentConstructor) {
        Constructor constructor;
        synchronized (this.secondary) {
            if (((AtomicBoolean) this.secondary).get()) {
                constructor = null;
            } else {
                try {
                    constructor = ((ExtensionLoader) this.primary).loadConstructor();
                } catch (ClassNotFoundException e) {
                    ((AtomicBoolean) this.secondary).set(true);
                    constructor = null;
                } catch (Exception e2) {
                    throw new RuntimeException("Error instantiating extension", e2);
                }
            }
        }
        // The extension is absent; callers must handle the null result.
        if (constructor == null) {
            return null;
        }
        try {
            // The instance is created outside the lock, using the caller's arguments as they are.
            return (Extractor) constructor.newInstance(argumentsForCurrentConstructor);
        } catch (Exception e3) {
            throw new IllegalStateException("Unexpected error creating extractor", e3);
        }
    }

    // 仅有一对打印/解析元素时直接取用，否则组合全部元素
    public Object build() {
        // The result is cached in secondary. Every append method sets secondary to null, so the
        // next call recomputes it.
        Object obj = this.secondary;
        if (obj == null) {
            ArrayList arrayList = (ArrayList) this.primary;
            // The list holds printer/parser pairs, so size 2 means one element. (x, x) or (x,
            // null) gives x, and (null, y) gives y. Two different objects, both nulls, or more
            // than one pair fall through to a CompositeFormat over the whole list.
            if (arrayList.size() == 2) {
                Object first = arrayList.get(0);
                Object second = arrayList.get(1);
                if (first != null) {
                    if (first == second || second == null) {
                        obj = first;
                    }
                } else {
                    obj = second;
                }
            }
            if (obj == null) {
                obj = new CompositeFormat(arrayList);
            }
            this.secondary = obj;
        }
        return obj;
    }

    /**
     * The argument's primary is the transport factory and its secondary the SdpInfo; this holder's
     * secondary is the RtspSession. A range attribute that fails to parse reports an SDP error and
     * stops; a missing one keeps TimingRange.DEFAULT.
     */
    public void configureTracks(TypedHolder typedHolder) {
        TimingRange range = TimingRange.DEFAULT;
        String str = (String) ((SdpInfo) typedHolder.secondary).attributes.get("range");
        RtspSession session = (RtspSession) this.secondary;
        if (str != null) {
            try {
                range = TimingRange.parse(str);
            } catch (ParserException e) {
                session.listener.onFailure("SDP format error.", e);
                return;
            }
        }
        Uri uri = session.uri;
        ImmutableList.Builder builder = new ImmutableList.Builder();
        for (int i = 0; i < ((SdpInfo) typedHolder.secondary).mediaSections.size(); i++) {
            MediaSection section = (MediaSection) ((SdpInfo) typedHolder.secondary).mediaSections.get(i);
            // Only sections whose upper-cased encoding appears in this list become TrackInfo
            // entries; any other encoding is skipped without a report.
            switch (Ascii.toUpperCase(section.rtpMap.encoding)) {
                case "MPEG4-GENERIC":
                case "L8":
                case "AC3":
                case "AMR":
                case "L16":
                case "VP8":
                case "VP9":
                case "H264":
                case "H265":
                case "OPUS":
                case "PCMA":
                case "PCMU":
                case "MP4A-LATM":
                case "AMR-WB":
                case "MP4V-ES":
                case "H263-1998":
                case "H263-2000":
                    builder.add(new TrackInfo((TransportFactory) typedHolder.primary, section, uri));
                    break;
                default:
                    break;
            }
        }
        ImmutableList immutableListBuild = builder.build();
        SessionListener listener = session.listener;
        // If no section matched, failure is reported before any loader is created.
        if (immutableListBuild.isEmpty()) {
            listener.onFailure("No playable track.", null);
            return;
        }
        // Each track gets a TrackLoader indexed by its position, is registered with the period and
        // starts loading at once. After the last track the loop falls through to the timeline
        // update.
        int i2 = 0;
        while (true) {
            RtspPeriod period = (RtspPeriod) listener.owner;
            if (i2 < immutableListBuild.size()) {
                TrackInfo trackInfo = (TrackInfo) immutableListBuild.get(i2);
                TrackLoader trackLoader = new TrackLoader(period, trackInfo, i2, period.sourceFactory);
                period.loaders.add(trackLoader);
                DataLoadable loadable = trackLoader.loadInfo.loadable;
                trackLoader.loader.startLoading(loadable, period.loaderCallback, 0);
                i2++;
            } else {
                SharedHolder timelineHolder = period.timelineHolder;
                long j = range.startMs;
                long j2 = range.endMs;
                // The duration is end minus start, converted to microseconds. Example: range 0 to
                // 5000 ms gives 5,000,000 µs, marked seekable and not live. An end equal to the
                // sentinel -9223372036854775807 flips both flags: live and not seekable.
                long j3 = Util.msToUs(j2 - j);
                TimelineState timelineState = (TimelineState) timelineHolder.target;
                timelineState.durationUs = j3;
                timelineState.isSeekable = j2 != -9223372036854775807L;
                timelineState.isLive = j2 == -9223372036854775807L;
                timelineState.isPlaceholder = false;
                timelineState.notifyTimelineUpdated();
                // The session is marked ready only after the timeline listeners have been
                // notified.
                session.timelineReady = true;
                return;
            }
        }
    }

    /**
     * Must be called while the session is in state 2, or checkState throws. It moves the session
     * to state 1 and clears the pause request. A pending seek position (anything but the sentinel)
     * is then replayed through play, converted from µs to ms.
     */
    public void resumeLoad() {
        RtspSession session = (RtspSession) this.secondary;
        Assertions.checkState(session.state == 2);
        session.state = 1;
        session.pauseRequested = false;
        long j = session.pendingSeekUs;
        if (j != -9223372036854775807L) {
            session.play(Util.usToMs(j));
        }
    }

    /**
     * Removes and returns the head without blocking, or returns null when the queue is empty.
     * Taking the last node also clears the tail, which keeps appendNode's head/tail rule.
     */
    public synchronized QueueNode poll() {
        QueueNode head = (QueueNode) this.primary;
        if (head != null) {
            QueueNode next = head.next;
            this.primary = next;
            if (next == null) {
                this.secondary = null;
            }
        }
        return head;
    }

    // 端口由名称哈希得出，"*" 表示 0；只接受对应协议族的回环地址
    public InetSocketAddress resolveAddress(String iface, boolean useIpv6) {
        this.primary = iface;
        int iHashCode = iface.hashCode();
        int port;
        if ("*".equals(iface)) {
            port = 0;
        } else {
            if (iHashCode < 0) {
                iHashCode = -iHashCode;
            }
            port = (iHashCode % 55536) + 10000;
        }
        // Interfaces are scanned in order and the first loopback address of the requested family
        // is taken; the outer loop stops once one is found.
        Class<? extends InetAddress> cls = useIpv6 ? Inet6Address.class : Inet4Address.class;
        InetAddress inetAddress = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (inetAddress == null && networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress candidate = inetAddresses.nextElement();
                    if (candidate.isLoopbackAddress() && cls.isInstance(candidate)) {
                        inetAddress = candidate;
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            throw new IllegalArgumentException(e);
        }
        if (inetAddress != null) {
            return new InetSocketAddress(inetAddress, port);
        }
        // Having no loopback address of that family is reported as IllegalArgumentException, the
        // same type used for enumeration failures.
        String message = "no address found " + (useIpv6 ? "IPV6" : "IPV4") + "local";
        throw new IllegalArgumentException(message);
    }

    /**
     * Builds, or reuses the cached build, and offers the result as printer and as parser. A
     * CompositeFormat counts only for the sides whose part array is non-null. It throws when
     * neither side is available.
     */
    public ScreenMetrics toPrinter() {
        Object objBuild = build();
        PrinterPart printer = (!(objBuild instanceof PrinterPart) || ((objBuild instanceof CompositeFormat) && ((CompositeFormat) objBuild).printerParts == null)) ? null : (PrinterPart) objBuild;
        ParserPart parser = (!(objBuild instanceof ParserPart) || ((objBuild instanceof CompositeFormat) && ((CompositeFormat) objBuild).parserParts == null)) ? null : (ParserPart) objBuild;
        if (printer == null && parser == null) {
            throw new UnsupportedOperationException("Both printing and parsing not supported");
        }
        return new ScreenMetrics(printer, parser);
    }

    /**
     * Same check as toPrinter, but only for the parser side.
     */
    public FieldParser toParser() {
        Object objBuild = build();
        if ((objBuild instanceof ParserPart) && (!(objBuild instanceof CompositeFormat) || ((CompositeFormat) objBuild).parserParts != null)) {
            return FieldParser.wrap((ParserPart) objBuild);
        }
        throw new UnsupportedOperationException("Parsing is not supported");
    }

    /**
     * Linear search of the track types in primary. The matching index picks the SampleQueue at the
     * same position in secondary, so the two arrays must line up. The first match wins when a type
     * repeats. An unknown type gets a DiscardingTrackOutput and a warning.
     */
    public TrackOutput getOutputForType(int i) {
        int i2 = 0;
        while (true) {
            int[] iArr = (int[]) this.primary;
            if (i2 >= iArr.length) {
                Log.w("BaseMediaChunkOutput", "Unmatched track of type: " + i);
                return new DiscardingTrackOutput();
            }
            if (i == iArr[i2]) {
                return ((SampleQueue[]) this.secondary)[i2];
            }
            i2++;
        }
    }

    /**
     * On the first call the text is copied into a SpannableStringBuilder, with non-Spannable input
     * wrapped in a SpannableString first. Each call then adds one TypefaceEmojiSpan over [i, i2)
     * to that builder, so spans from later calls pile up on the first input's copy. It always
     * returns true.
     */
    public boolean a(CharSequence charSequence, int i, int i2, EmojiMetadata metadata) {
        if (this.primary == null) {
            this.primary = new SpannableStringBuilder(charSequence instanceof Spannable ? (Spannable) charSequence : new SpannableString(charSequence));
        }
        ((SpannableStringBuilder) this.primary).setSpan(new TypefaceEmojiSpan(metadata), i, i2, 33);
        return true;
    }

    /**
     * Passed unchanged to the Endpoint in secondary, as are forwardInput, forwardOutput, release
     * and onTimer.
     */
    @Override
    public void forwardFlush() {
        ((Endpoint) this.secondary).forwardFlush();
    }

    /**
     * The pager applies the insets first; if they are consumed, they are returned as they are.
     * Otherwise the same insets go to each child, and each side keeps the smallest value, starting
     * from the pager's own. Example: pager top 50 and children returning 0 and 50 give top 0. The
     * Rect in primary is scratch space, overwritten on every call.
     */
    @Override
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets) {
        InsetsSnapshot applied = ViewSupport.applyToView(view, insets);
        if (applied.impl.isConsumed()) {
            return applied;
        }
        Rect rect = (Rect) this.primary;
        rect.left = applied.left();
        rect.top = applied.top();
        rect.right = applied.right();
        rect.bottom = applied.bottom();
        ViewGroup viewGroup = (ViewPager) this.secondary;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            InsetsSnapshot childInsets = ViewSupport.dispatchToChild(viewGroup.getChildAt(i), applied);
            rect.left = Math.min(childInsets.left(), rect.left);
            rect.top = Math.min(childInsets.top(), rect.top);
            rect.right = Math.min(childInsets.right(), rect.right);
            rect.bottom = Math.min(childInsets.bottom(), rect.bottom);
        }
        return applied.replace(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Parses with the wrapped parser. A non-empty list in secondary returns a filtered copy; a
     * null or empty list returns the full manifest.
     */
    @Override
    public Object resolveMedia(Uri uri, InputStream stream) throws IOException {
        FilterableManifest playlist = (FilterableManifest) ((ResponseParser) this.primary).resolveMedia(uri, stream);
        List list = (List) this.secondary;
        return (list == null || list.isEmpty()) ? playlist : playlist.copy(list);
    }

    @Override
    public ResponseParser createPipeline(VariantPlaylist variantPlaylist, SegmentPlaylist segmentPlaylist) {
        // The new kind 11 holder carries the same list in secondary, so its resolveMedia applies
        // the same filter to playlists.
        return new TypedHolder(new PlaylistParser(variantPlaylist, segmentPlaylist), 11, (List) this.secondary, false);
    }

    /**
     * Stores i in slot 0 of the int array in primary and adds the items of list to the accumulated
     * list in secondary.
     */
    @Override
    public void updateSelection(int i, List list, List list2) {
        ((int[]) this.primary)[0] = i;
        ((ArrayList) this.secondary).addAll(list);
    }

    // 生成 PONG 命令消息，负载为收到的 PING 上下文
    @Override
    public Object get() {
        ZmtpEngine engine = (ZmtpEngine) this.secondary;
        byte[] payload = (byte[]) this.primary;
        Msg pong = new Msg(payload.length + 5);
        pong.setFlags(2);
        pong.putShortString("PONG");
        pong.put(payload, 0, payload.length);
        Msg encoded = engine.codec.encode(pong);
        engine.nextStep = engine.pullStep;
        return encoded;
    }

    /**
     * Returns whatever primary holds; the caller casts it.
     */
    @Override
    public Object getResult() {
        return this.primary;
    }

    /**
     * Files the entry under an absolute expiry time in ms (now + delay) and flags the scheduler to
     * restart. markCompleted later finds the entry through an equal (this, id) probe to cancel it.
     */
    public void scheduleTimer(int id, long delay) {
        SelectorThread scheduler = (SelectorThread) this.primary;
        long expiry = System.currentTimeMillis() + delay;
        TimerInfo entry = new TimerInfo(this, id);
        Long expiryKey = expiry;
        scheduler.timers.put(expiryKey, entry);
        scheduler.restart = true;
    }

    /**
     * Adds the formatter's printer and parser as one pair; either side may be null.
     */
    public void appendFormatter(ScreenMetrics formatter) {
        if (formatter == null) {
            throw new IllegalArgumentException("No formatter supplied");
        }
        setPrinterAndParser(formatter.printer, formatter.parser);
    }

    /**
     * The work is posted to the period's handler as a PeriodTask with code 0 instead of being run
     * on the caller's thread.
     */
    @Override
    public void onTracksEnded() {
        RtspPeriod period = (RtspPeriod) this.secondary;
        period.handler.post(new PeriodTask(period, 0));
    }

    @Override
    public ResponseParser createDefault() {
        // Wraps the default parser in a kind 11 holder carrying the same filter list, just as
        // createPipeline does.
        return new TypedHolder(((DefaultFactory) this.primary).createDefault(), 11, (List) this.secondary, false);
    }

    /**
     * A single parser is added directly and must be non-null. With more than one, every entry
     * before the last must be non-null or "Incomplete parser array" is thrown, while the last
     * entry may be null. All entries go into one AlternativesParser.
     */
    public void appendParsers(FieldParser[] parsers) {
        int length = parsers.length;
        int i = 0;
        if (length == 1) {
            FieldParser parser = parsers[0];
            if (parser == null) {
                throw new IllegalArgumentException("No parser supplied");
            }
            setPrinterAndParser(null, parser);
            return;
        }
        ParserPart[] parserParts = new ParserPart[length];
        for (; i < length - 1; i++) {
            FieldParser parser = parsers[i];
            ParserPart parserPart = parser;
            if (parserPart == null) {
                if (parserPart == null) {
                    parserPart = null;
                } else {
                    parserPart = new ParserAdapter(parser);
                }
            }
            parserParts[i] = parserPart;
            if (parserPart == null) {
                throw new IllegalArgumentException("Incomplete parser array");
            }
        }
        FieldParser lastParser = parsers[i];
        ParserPart lastPart = lastParser;
        if (lastPart == null) {
            if (lastPart == null) {
                lastPart = null;
            } else {
                lastPart = new ParserAdapter(lastParser);
            }
        }
        parserParts[i] = lastPart;
        setPrinterAndParser(null, new AlternativesParser(parserParts));
    }

    @Override
    public AddressProtocol getProtocol() {
        // Always INET, whatever the kind.
        return AddressProtocol.INET;
    }

    @Override
    public void forwardInput() {
        ((Endpoint) this.secondary).forwardInput();
    }

    /**
     * Each element is a printer/parser pair. Setting secondary to null drops the cached build so
     * the next build sees the new pair.
     */
    public void setPrinterAndParser(PrinterPart printer, ParserPart parser) {
        this.secondary = null;
        ArrayList arrayList = (ArrayList) this.primary;
        arrayList.add(printer);
        arrayList.add(parser);
    }

    /**
     * Adds the same object as both printer and parser, which lets build's size-2 shortcut return
     * it directly.
     */
    public void appendParser(Object element) {
        this.secondary = null;
        ArrayList arrayList = (ArrayList) this.primary;
        arrayList.add(element);
        arrayList.add(element);
    }

    /**
     * Same width rules as appendDigits, but a null field type is rejected up front and the flag
     * passed is false.
     */
    public void appendUnsignedDigits(DateTimeFieldType dateTimeFieldType, int i, int i2) {
        if (dateTimeFieldType == null) {
            throw new IllegalArgumentException("Field type must not be null");
        }
        if (i2 < i) {
            i2 = i;
        }
        if (i < 0 || i2 <= 0) {
            throw new IllegalArgumentException();
        }
        if (i <= 1) {
            appendParser(new VariableWidthNumber(dateTimeFieldType, i2, false));
        } else {
            appendParser(new ZeroPaddedNumber(dateTimeFieldType, i2, false, i));
        }
    }

    /**
     * Exactly i digits: i is passed as both the width and the last argument, and i must be
     * positive.
     */
    public void appendFixedDigits(DateTimeFieldType dateTimeFieldType, int i) {
        if (i <= 0) {
            throw new IllegalArgumentException("Illegal number of digits: " + i);
        }
        appendParser(new FixedWidthNumber(dateTimeFieldType, i, false, i));
    }

    @Override
    public void onSeekMap(SeekMap seekInfo) {
    }

    @Override
    public String toString() {
        switch (kind) {
            case 8:
                return "EndpointPipe [endpoint=" + primary + ", pipe=" + secondary + "]";
            case 9:
                return "" + secondary;
            case 25:
                return primary == null ? "" : "ipc://" + primary;
            default:
                return super.toString();
        }
    }

    @Override
    public void release() {
        ((Endpoint) this.secondary).release();
    }

    @Override
    public void onTimer(int id) {
        ((Endpoint) this.secondary).onTimer(id);
    }

    public void setLevel(int id) {
        // Only forwards to onTimer, so the id reaches the delegate Endpoint.
        onTimer(id);
    }

    @Override
    public TrackOutput getTrackOutput(int i, int i2) {
        // Returns the same queue from primary for every id and type.
        return (SampleQueue) this.primary;
    }

    /**
     * A minimum above the maximum raises the maximum to it. Then the same validity rule as
     * appendDigits applies before a DigitRangeField(min, max) is added.
     */
    public void appendFixedUnsigned(DateTimeFieldType dateTimeFieldType, int i, int i2) {
        int i3 = i2;
        if (i3 < i) {
            i3 = i;
        }
        if (i < 0 || i3 <= 0) {
            throw new IllegalArgumentException();
        }
        appendParser(new DigitRangeField(dateTimeFieldType, i, i3));
    }

    @Override
    public void forwardOutput() {
        ((Endpoint) this.secondary).forwardOutput();
    }

    /**
     * Adds the char as both printer and parser.
     */
    public void appendLiteral(char c) {
        appendParser(new CharLiteral(c));
    }

    /**
     * The order differs from the four-argument overload: the first argument goes to secondary and
     * the third to primary.
     */
    public TypedHolder(Object obj, int i, Object obj2) {
        kind = i;
        secondary = obj;
        primary = obj2;
    }

    /**
     * The boolean only selects this overload: the first argument goes to primary and the third to
     * secondary.
     */
    public TypedHolder(Object obj, int i, Object obj2, boolean z) {
        kind = i;
        primary = obj;
        secondary = obj2;
    }

    public TypedHolder(ContextHolder eventEndpoint, Endpoint thisEndPoint) {
        // Kind 9: primary takes the event endpoint's context, and secondary is the Endpoint that
        // the forwarding methods call.
        kind = 9;

        this.secondary = thisEndPoint;
        this.primary = eventEndpoint.context;
    }

    /**
     * @param address 以分号分隔的地址，第二个可选
     */
    public TypedHolder(String address) {
        // Kind 25. The first host is resolved and kept in secondary for getLocalAddress. A
        // non-empty second host is also resolved, so it fails the same way when no loopback
        // address exists; its address is discarded, and its name is left in primary.
        kind = 25;
        String[] hosts = address.split(";");
        String first = hosts[0];
        boolean useIpv6 = ZMQ.PREFER_IPV6;
        this.secondary = resolveAddress(first, useIpv6);
        if (hosts.length == 2 && !"".equals(hosts[1])) {
            String second = hosts[1];
            resolveAddress(second, useIpv6);
        }
    }

    /**
     * @param maxQueueSize 最大队列大小
     */
    public TypedHolder(int maxQueueSize) {
        // Kind 7. Each get on these suppliers makes a new, unstarted HandlerThread named with the
        // given number. primary feeds the adapter's own thread, and secondary the queueing thread
        // used on older SDKs.
        kind = 7;
        this.primary = (Supplier) () -> new HandlerThread("ExoPlayer:MediaCodecAsyncAdapter:" + maxQueueSize);
        this.secondary = (Supplier) () -> new HandlerThread("ExoPlayer:MediaCodecQueueingThread:" + maxQueueSize);
    }

    public TypedHolder(byte unused, int kind) {
        this.kind = kind;
        // The byte argument only picks this overload. Kinds 6, 19 and 27 get their own set-up; any
        // other kind gets an empty list for the format builder.
        switch (this.kind) {
            case 6: {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
                this.primary = byteStream;
                this.secondary = new DataOutputStream(byteStream);
                return;
            }
            case 19: {
                // Kind 19 creates the system temp directory if it is missing, and starts with an
                // empty list for deleteTempFiles.
                File tempDir = new File(System.getProperty("java.io.tmpdir"));
                primary = tempDir;
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                secondary = new ArrayList<TempFileEntry>();
                return;
            }
            case 27: {
                // Kind 27: secondary is a kind 26 holder pointing back to this one, and primary is
                // a 16384-byte buffer.
                this.secondary = new TypedHolder(this);
                this.primary = ByteBuffer.allocate(16384);
                return;
            }
            default:
                this.primary = new ArrayList();
        }
    }

    public TypedHolder(EditText editText) {
        // Kind 20 attaches an EmojiTextWatcher and installs one editable factory shared by the
        // whole process.
        kind = 20;

        this.primary = editText;
        EmojiTextWatcher textWatcher = new EmojiTextWatcher(editText);
        this.secondary = textWatcher;
        editText.addTextChangedListener(textWatcher);
        // Double-checked creation under the shared lock, so concurrent constructors create only
        // one factory. A failed Class.forName is ignored and watcherClass is left as it was.
        if (EditableFactoryHolder.instance == null) {
            Object lock = EditableFactoryHolder.lock;
            synchronized (lock) {
                if (EditableFactoryHolder.instance == null) {
                    EditableFactoryHolder factory = new EditableFactoryHolder();
                    try {
                        EditableFactoryHolder.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false,
                                EditableFactoryHolder.class.getClassLoader());
                    } catch (Throwable unused) {
                    }
                    EditableFactoryHolder.instance = factory;
                }
            }
        }
        editText.setEditableFactory(EditableFactoryHolder.instance);
    }

    public TypedHolder(TypedHolder other) {
        // Kind 26 keeps a back reference to its owner in secondary and a fresh DataBlock in
        // primary.
        kind = 26;

        secondary = other;
        primary = new DataBlock();
    }

    /**
     * @param viewPager 视图
     */
    public TypedHolder(ViewPager viewPager) {
        // Kind 18: the pager in secondary, and a scratch Rect in primary that onApplyWindowInsets
        // reuses.
        kind = 18;

        secondary = viewPager;
        primary = new Rect();
    }

    /**
     * RTSP会话构造函数
     *
     * @param session RTSP会话
     */
    public TypedHolder(RtspSession session) {
        // Kind 13: the session in secondary and a handler for the calling thread's looper in
        // primary.
        kind = 13;

        secondary = session;
        primary = Util.createHandlerForCurrentLooper(null);
    }

    public TypedHolder(ExtensionLoader extensionLoader) {

        // Kind 28: the flag starts false, so the first createExtractor call asks the loader.
        kind = 28;

        primary = extensionLoader;
        secondary = new AtomicBoolean(false);
    }

}
