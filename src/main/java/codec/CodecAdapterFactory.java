package codec;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

/**
 * Creates the codec adapter for a configuration.
 */
public interface CodecAdapterFactory {
    /**
     * Declared to throw IOException when an adapter cannot be made.
     */
    AsyncCodecAdapter createCodec(MediaCodecAdapter.Configuration configuration) throws IOException;
}
