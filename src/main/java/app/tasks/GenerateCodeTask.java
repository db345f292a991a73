package app.tasks;

import android.os.Handler;

import java.security.SecureRandom;
import java.util.UUID;

import uk.org.galrivio.log.Log2;

/**
 * Makes a new activation code pair for the page: the short user code that is typed in on the
 * activation site and the device code that goes with it. The page is told the user code and the
 * first code check is scheduled.
 */
public final class GenerateCodeTask implements Runnable {
    /**
     * These are 32 characters with no I, O, 0 or 1. Six picks give 32^6 = 1,073,741,824 possible
     * codes.
     */
    public static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    public final ConfigInterface config;
    public final int kind;
    public final Handler handler;

    public GenerateCodeTask(ConfigInterface config, int kind, Handler handler) {
        this.config = config;
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // nextInt(32) picks uniformly, so every character of the alphabet is equally likely.
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        // Each run makes a fresh pair, which replaces any pair made earlier.
        this.config.deviceCode = UUID.randomUUID().toString();
        this.config.userCode = code.toString();
        Log2.tag("ConfigInterface").verbose("generateCode: user code %s", this.config.userCode);
        // The page is told the new user code before the first check is scheduled.
        this.handler.post(new DeviceRunnable(0, this.config, true));
        this.config.scheduleNextCheck(10L);
    }
}
