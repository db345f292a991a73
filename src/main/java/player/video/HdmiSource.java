/*
 * Drives an external video input for variant 0. initialize marks it ready and, when showFullScreen
 * is "1", copies the full-screen bounds into inherited fields. start maps the sourceId option to a
 * source number and broadcasts an open request carrying those fields as position and size, and
 * stop broadcasts a close request. No view is supplied and isDone is false for every variant.
 * Other variants leave start, stop and initialize to BasePlayer and are always playable.
 */
package player.video;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.geometry.ScreenRect;
import power.DisplayPowerCheck;
import display.Screen;

public final class HdmiSource extends BasePlayer {

    /**
     * Selects the behaviour: 0 is the external-source variant, and any other value leaves start,
     * stop and initialize to BasePlayer.
     */
    public final int variant;

    public HdmiSource(int ordinal) {
        this.variant = ordinal;
    }

    @Override
    public void start(int textureId) throws Exception {
        switch (variant) {
            case 0:
                if (player != null) {
                    // Lower-casing makes the match case-insensitive, so "HDMI2" selects the same
                    // case as "hdmi2"; any unlisted name, including the default "HDMI", takes the
                    // default source number.
                    String hdmiCaptureSource = options.getOptionOr("sourceId", "HDMI").toLowerCase();
                    int systemHdmiSource;

                    // Map the configured input name to the system source number
                    switch (hdmiCaptureSource) {
                        case "dvi":
                            systemHdmiSource = 14;
                            break;

                        case "rgb":
                            systemHdmiSource = 5;
                            break;

                        case "dp":
                            systemHdmiSource = 10;
                            break;

                        case "ops":
                            systemHdmiSource = 11;
                            break;

                        case "hdmi2":
                            systemHdmiSource = 6;
                            break;

                        case "hdmi3":
                            systemHdmiSource = 15;
                            break;

                        case "hdmi4":
                            systemHdmiSource = 25;
                            break;

                        default:
                            systemHdmiSource = 13;
                    }
                    Intent intent = new Intent();
                    intent.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
                    intent.putExtra("isOpen", true);
                    // The extras reuse inherited fields as initialize fills them: heightPx holds
                    // the top edge, widthPx the left edge, marginLeft the width and marginTop the
                    // height. Without showFullScreen they keep whatever values they already had.
                    intent.putExtra("x_position", heightPx);
                    intent.putExtra("y_position", widthPx);
                    intent.putExtra("width", marginLeft);
                    intent.putExtra("height", marginTop);
                    intent.putExtra("source", systemHdmiSource);
                    if (Build.VERSION.SDK_INT >= 26) {
                        // 0x01000000: the hidden FLAG_RECEIVER_INCLUDE_BACKGROUND
                        intent.addFlags(16777216);
                    }
                    player.sendBroadcast(intent);
                }
                // Variant 0 always passes 0 to super.start, even when player is null and nothing
                // was broadcast.
                textureId = 0;
                break;
        }
        super.start(textureId);
    }

    @Override
    public void stop() {
        switch (variant) {
            case 0:
                // Without a player there is nothing to send the broadcast from, so the close
                // request is skipped, but super.stop still runs.
                if (player != null) {
                    Intent intent = new Intent();
                    intent.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
                    intent.putExtra("isOpen", false);
                    if (Build.VERSION.SDK_INT >= 26) {
                        // 0x01000000: the hidden FLAG_RECEIVER_INCLUDE_BACKGROUND
                        intent.addFlags(16777216);
                    }
                    player.sendBroadcast(intent);
                }
                break;
        }
        super.stop();
    }

    @Override
    public final boolean isDone() {
        switch (variant) {
            case 0:
                return false;

            default:
                return false;
        }
    }

    @Override
    public
    final View getView() {
        switch (variant) {
            case 0:
                return null;

            default:
                return null;
        }
    }

    @Override
    public void initialize() {
        switch (variant) {
            case 0:
                // Readiness is set without loading anything, and the early return below skips
                // super.initialize for variant 0.
                ready = true;
                if (options.getOptionOr("showFullScreen", "0").equals("1")) {
                    ScreenRect bounds = Screen.getFullScreenArea(player);
                    heightPx = bounds.top;
                    widthPx = bounds.left;
                    marginLeft = bounds.width;
                    marginTop = bounds.height;
                }
                return;
            default:
                break;
        }
        super.initialize();
    }

    @Override
    public final boolean isPlayable() {
        switch (variant) {
            case 0:
                if (!isReady()) return false;
                // Variant 0 also needs the display to be powered on, so a source on a switched-off
                // screen counts as not playable.
                boolean screenOn = DisplayPowerCheck.isScreenOn(player);
                return screenOn;

            default:
                return true;
        }
    }

}
