/*
 * Media element that turns its uri option into a playable Uri in one of two ways chosen by type:
 * type 0 URL-decodes the option as UTF-8 and parses it as given, and other types resolve it to a
 * local file through FileManager.
 */
package player.video;

import android.net.Uri;

import app.scheduling.FileManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.google.common.base.Strings;

public final class UriElement extends VideoMediaBase {
    public final int type;

    public UriElement(int type){
        super(1);
        this.type = type;
    }

    @Override
    public final void initialize() {
        switch (type) {
            case 0:
                super.initialize();
                try {
                    // The decoded text is parsed without checking what it points to; readiness
                    // reflects only the decode.
                    this.uri = Uri.parse(URLDecoder.decode(this.options.get("uri"), "UTF-8"));
                    this.setReady(true);
                } catch (UnsupportedEncodingException e) {
                    this.setReady(false);
                }
                return;
            default:
                super.initialize();

                File file = FileManager.getFile(this.player, this.options.get("uri"));

                // Only an existing regular file makes the element ready; a directory or missing
                // file leaves it not ready.
                if(file.exists() && file.isFile()) {
                    this.uri = Uri.parse("file://"+ file.getAbsolutePath());
                    this.setReady(true);
                } else {
                    this.setReady(false);
                }
                return;
        }
    }

    @Override
    public final boolean isPlayable() {
        switch (type) {
            case 0:
                // Type 0 also needs a non-empty uri option; file types need FileManager to accept
                // the file.
                return this.isReady() && !Strings.isNullOrEmpty(this.options.get("uri"));
            default:
                return this.isReady() && FileManager.getInstance(this.player).isFileValid(this.player, this.options.get("uri"));
        }
    }
}
