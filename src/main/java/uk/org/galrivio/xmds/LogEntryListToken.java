/*
 * Preserves ArrayList<LocationEntry> as a runtime type, so Gson can deserialize JSON arrays into
 * that list.
 */
package uk.org.galrivio.xmds;

import java.util.ArrayList;

import app.stat.LocationEntry;

class LogEntryListToken extends com.google.gson.reflect.TypeToken<ArrayList<LocationEntry>> {
    public LogEntryListToken() {}
}
