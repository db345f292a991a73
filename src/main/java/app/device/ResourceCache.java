/*
 * Interface with no behaviour of its own. Implementations supply lifecycle calls, setters for
 * activity, level, token and last-check time, and queries for identity, status, configuration and
 * connection state.
 */
package app.device;

import java.io.File;

import app.geometry.HitArea;

import org.joda.time.LocalDateTime;

public interface ResourceCache {
    public abstract String getName();

    public abstract void setActive(boolean active);

    public abstract int getVersion();

    public abstract String getDeviceId();

    public abstract void start();

    public abstract void stop();

    /**
     * Declared to throw Exception, so callers must catch or propagate any exception from saving
     * the snapshot.
     */
    public abstract void saveSnapshot(File file, boolean flag) throws Exception;

    public abstract HitArea getConfig();

    public abstract void reset();

    public abstract void setToken(String token);

    public abstract boolean isRunning();

    public abstract String getStatus();

    public abstract String getMessage();

    public abstract void flush();

    public abstract boolean isConnected();

    public abstract void setLastCheck(LocalDateTime time);

    void setLevel(int level);

    public abstract void refresh();
}
