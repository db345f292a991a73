package player.video;

import android.net.Uri;

import app.scheduling.FileManager;
import uk.org.galrivio.log.FaultManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Video media from a URI. The type selects the variant:
 * 0 = URI, 1 = local file, any other = stream.
 */
public final class UriMedia extends VideoMediaBase {
    /**
     * Values other than 0 and 1 all take the stream path in both switches.
     */
    public final int type;

    public UriMedia(int type) {
        super(0);
        this.type = type;
    }

    @Override
    public final boolean isPlayable() {
        switch (type) {
            case 0:
                return isReady() && !FaultManager.isActive(options.get("uri"));
            case 1:
                return isReady() && FileManager.getInstance(player).isFileValid(player, options.get("uri"));
            default:
                return isReady() && !FaultManager.isActive(options.get("uri"));
        }
    }

    @Override
    public final void initialize() {
        switch (type) {
            case 0:
                super.initialize();
                try {
                    // The content of the uri option points to somewhere on the media service
                    uri = Uri.parse(URLDecoder.decode(options.get("uri"), "UTF-8"));
                    setReady(true);
                } catch (UnsupportedEncodingException e) {
                    setReady(false);
                }
                return;
            case 1: {
                super.initialize();

                File file = FileManager.getFile(player, options.get("uri"));

                // A missing path or a directory leaves the item not ready and uri unchanged.
                if (file.exists() && file.isFile()) {
                    uri = Uri.parse("file://" + file.getAbsolutePath());
                    setReady(true);
                } else {
                    setReady(false);
                }
                return;
            }
            default:
                super.initialize();
                try {
                    uri = Uri.parse(URLDecoder.decode(options.get("uri"), "UTF-8"));
                    errorListener = Boolean.TRUE;
                    setReady(true);
                } catch (UnsupportedEncodingException e) {
                    setReady(false);
                }
                return;
        }
    }
}
