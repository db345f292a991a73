package uk.org.galrivio.xmds;

import java.util.ArrayList;

import app.stat.LocationEntry;

/**
 * Type token for a LocationEntry list, like CacheEntryListToken.
 */
class LogEntryListToken extends b4.a_2<ArrayList<LocationEntry>> {
    public LogEntryListToken() {}
}
