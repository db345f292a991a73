/*
 * One class serves as the callback for many unrelated interfaces: codec matching, cue chunk
 * handling, segment creation, sample time mapping, HTTP event listener creation, Gson object
 * construction, input-method content delivery and listener events. Each instance holds one kind
 * code and one value object. Each method casts value to the type it needs, and accept, construct
 * and invoke also pick a branch by kind. A caller must pair each kind with a value of the matching
 * type, or the cast throws ClassCastException.
 */
package app.input;

import app.device.DeviceUtils;
import app.scheduling.InputContentEvent;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.extractor.text.CueEncoder;

import com.google.common.collect.ImmutableList;

import mediacodec.Predicate;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import loading.MediaLoader;

import selection.ChunkFactory;
import selection.ChunkSegment;
import selection.ChunkSource;

import player.ChunkOwner;
import player.Renderer;

import okhttp3.Call;
import okhttp3.EventListener;

import chunks.ChunkEntry;
import chunks.ChunkEvent;
import chunks.ChunkState;

import manifest.ManifestEntry;

import common.ListenerEvent;

import timing.SampleTimeMapper;
import timing.TimingSource;

import tracks.ManagedTrack;
import tracks.TrackSample;

import app.dataconnector.EventSource;
import playback.Observer;
import playback.PlaybackState;

import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;

public final class Dispatcher implements Predicate, EventListener.Factory, ChunkFactory, Consumer, ListenerEvent, ObjectConstructor, SampleTimeMapper {
    /**
     * Selects the branch in accept, construct and invoke, and is set once by each constructor.
     */
    public final int kind;
    public final Object value;

    public Dispatcher(Object it, int capacity) {
        this.kind = capacity;
        this.value = it;
    }

    /**
     * Returns 1 when the codec's MIME type equals the format's sample MIME type or its alternative
     * codec MIME type and the codec reports the format functionally supported; otherwise it
     * returns 0. A MIME mismatch skips the support check, and value must be a Format.
     */
    @Override public int matches(Object obj) {
        MediaCodecInfo it = (MediaCodecInfo) obj;
        Format format = (Format) this.value;

        // Throws NullPointerException for a null codec before any field is read.
        it.getClass();

        return (!it.mimeType.equals(format.sampleMimeType) && !it.mimeType.equals(MediaCodecUtil.getAlternativeCodecMimeType(format)) ? false : it.isFormatFunctionallySupported(format)) ? 1 : 0;
    }

    @Override public void accept(Object obj) {
        switch (this.kind) {
            // Kind 6 encodes the event's cues into bytes and stores them with the event time in
            // state.entries. It emits the new entry only if the limit is unset or already reached:
            // with a limit of 5000, an event at 4000 is only stored, while one at 5000 is stored
            // and emitted.
            case 6:
                ChunkEvent event = (ChunkEvent) obj;
                ChunkState state = (ChunkState) this.value;

                state.getClass();

                long j = event.timeUs;
                ImmutableList list = event.items;

                byte[] src = new CueEncoder().encode(list, event.codecId);
                ChunkEntry newEntry = new ChunkEntry(j, src);

                state.entries.add(newEntry);
                long limit = state.limitUs;

                // -9223372036854775807L is Long.MIN_VALUE + 1, the Media3 C.TIME_UNSET value, so
                // when no limit is set every entry is emitted.
                if (limit == -9223372036854775807L || event.timeUs >= limit) {
                    state.emit(newEntry);
                }

                return;

            // For any other kind, value is an ImmutableList.Builder and the event is appended to
            // it unchanged.
            default:
                ImmutableList.Builder builder = (ImmutableList.Builder) this.value;
                builder.add((ChunkEvent) obj);

        }
    }

    /**
     * Builds one ChunkSegment per track group, pairing index i with support[i] and the shared
     * ChunkSource in value, so support must be at least groups.length long. Zero groups give an
     * empty list.
     */
    @Override public ImmutableList createSegments(int groupIndex, TrackGroupArray groups, int[] support) {
        ImmutableList.Builder builder = ImmutableList.builder();

        for(int i = 0; i < groups.length; ++i) {
            int num = support[i];
            ChunkSource source = (ChunkSource) this.value;

            builder.add(
                new ChunkSegment(
                    groupIndex,
                    groups,
                    i,
                    source,
                    num
                )
            );
        }

        return builder.build();
    }

    /**
     * Converts microseconds to a sample index: multiply by the timescale, divide by 1,000,000,
     * then clamp to 0..sampleCount-1. For example, 1,500,000 us at timescale 10 gives 15; with 12
     * samples that clamps to 11, and a negative time gives 0. Multiplying first keeps the fraction
     * of a second that integer division would drop.
     */
    @Override public long toSampleTime(long sourceTimeUs) {
        TimingSource source = (TimingSource) this.value;
        sourceTimeUs *= source.timescale;
        sourceTimeUs /= 0xf4240;

        return Util.constrainValue(sourceTimeUs, 0L, source.sampleCount - 1L);
    }

    /**
     * Returns the same EventListener in value for every call, without consulting the Call.
     */
    @Override public EventListener create(Call call) {
        return (EventListener) this.value;
    }

    @Override public Object construct() {
        switch (this.kind) {
            // With kind 19, value is a no-arg Constructor. An InvocationTargetException is
            // rethrown with its cause, so the constructor's own exception is the one reported.
            case 19:
                Constructor ctor = (Constructor) this.value;

                try {
                    return ctor.newInstance();
                } catch(InstantiationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(ctor) + "' with no args", e);
                } catch(InvocationTargetException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(ctor) + "' with no args", e.getCause());
                } catch(IllegalAccessException e) {
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
                }

            // For other kinds, value is a Class allocated through Gson's UnsafeAllocator without
            // running any constructor, so its fields keep their default values.
            default:
                Class classInstance = (Class) this.value;

                try {
                    return UnsafeAllocator.INSTANCE.newInstance(classInstance);
                } catch(Exception exception) {
                    throw new RuntimeException(
                        "Unable to create instance of " +
                        classInstance +
                        ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        exception
                    );
                }

        }

    }

    /**
     * Returns true only when the editor in value consumes all of the content. A false result,
     * including the one for a null event, tells CommitContentConnection to pass the call to the
     * wrapped connection.
     */
    public boolean commitContentToIme(InputContentEvent inputContentEvent, int v, Bundle bundle) {
        if(inputContentEvent == null) {
            return false;
        }

        // Flag bit 1 requests a read-permission grant for the content URI. The permission is taken
        // before the editor reads the URI, and a failure aborts with false.
        if(Build.VERSION.SDK_INT >= 25 && (v & 1) != 0) {
            try {
                ((ContentInfo) inputContentEvent.content).requestPermission2();
            } catch(Exception exception) {
                Log.w("InputConnectionCompat", "Can\'t insert content from IME; requestPermission() failed", exception);

                return false;
            }

            Parcelable p = (Parcelable) ((ContentInfo) inputContentEvent.content).unwrap();

            // The caller's bundle is copied rather than changed, and the copy then carries the
            // InputContentInfo so receivers can reach it.
            if(bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }

            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", p);
        }

        // The clip carries a single item, the content URI, under the content's description.
        ClipData clip = new ClipData(((ContentInfo) inputContentEvent.content).getDescription(), new ClipData.Item(((ContentInfo) inputContentEvent.content).getContentUri()));

        ContentInfoCompat.Builder builder;

        if(Build.VERSION.SDK_INT >= 31) {
            // Source 2 is ContentInfoCompat.SOURCE_INPUT_METHOD.
            builder = new ContentInfoCompat.Builder(clip, 2);
        } else {
            builder = new ContentInfoCompat.Builder(clip, 2);
        }

        builder.setLinkUri(((ContentInfo) inputContentEvent.content).getLinkUri());
        builder.setExtras(bundle);

        ContentInfoCompat result = builder.build();

        // performReceiveContent returns the part it did not consume, so null means the editor took
        // everything.
        return ViewCompat.performReceiveContent(((AppCompatEditText) this.value), result) == null;
    }

    /**
     * Delivers value to a listener according to kind. Kinds 9 to 13 call Renderer methods and
     * kinds 15 to 17 write PlaybackState fields. Any other kind, including 18 from the time-based
     * constructor, only checks that the listener is a non-null Observer.
     */
    @Override public void invoke(Object listener) {
        switch(this.kind) {
            case 11:
                ((Renderer) listener).handleFormat(((ManagedTrack) this.value).track.format);
                return;

            case 17:
                PlaybackState state = (PlaybackState) (Observer) listener;

                state.getClass();

                state.loader = ((MediaLoader) this.value).source;
                return;

            case 12:
                ((Renderer) listener).handleMetadata((Metadata) this.value);
                return;

            case 15:
                PlaybackState ownerState = (PlaybackState) (Observer) listener;

                ownerState.owner = (ChunkOwner) this.value;
                return;

            case 16:
                PlaybackState countState = (PlaybackState) (Observer) listener;
                TrackSample sample = (TrackSample) this.value;

                // Counts accumulate, so delivering the same sample twice adds its counts twice.
                countState.sampleCount += sample.sampleCount;
                countState.byteCount += sample.byteCount;
                return;

            case 13:
                ((Renderer) listener).onTracks((List) this.value);
                return;

            case 9:
                ((Renderer) listener).handleFormat((FormatHolder) this.value);
                return;

            case 10:
                ((Renderer) listener).setManifest((ManifestEntry) this.value);
                return;

            default:
                Observer obs = (Observer) listener;

                obs.getClass();

        }
    }

    /**
     * Sets kind and value as the two-argument constructor does; eventSource is not stored.
     */
    public Dispatcher(EventSource eventSource, Object it, int capacity) {
        this.kind = capacity;
        this.value = it;
    }

    /**
     * Always sets kind 18, which invoke handles in its default branch; eventSource and time are
     * not stored.
     */
    public Dispatcher(EventSource eventSource, Object it, long time) {
        this.kind = 18;
        this.value = it;
    }

    /**
     * Keeps only the loader, as kind 17, which invoke uses to copy loader.source into
     * PlaybackState.loader.
     */
    public Dispatcher(EventSource eventSource, DataSpec dataSpec, MediaLoader loader, IOException error, boolean canceled) {
        this.kind = 17;
        this.value = loader;
    }

}
