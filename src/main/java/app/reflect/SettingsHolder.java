/*
 * Serializable holder for an OkHttp HTTP/2 Settings object. Its text is that object's string, or
 * "null" when no object is set.
 */
package app.reflect;

import java.io.Serializable;

import okhttp3.internal.http2.Settings;

public final class SettingsHolder implements Serializable {
    public Settings settings;

    @Override
    public String toString()
    {
        return String.valueOf(settings);
    }
}
