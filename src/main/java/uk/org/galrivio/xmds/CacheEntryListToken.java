/*
 * Subclassing keeps the generic type ArrayList<LocationEntry>, which Gson needs to rebuild such
 * lists from JSON.
 */
package uk.org.galrivio.xmds;

import java.util.ArrayList;

import app.stat.LocationEntry;

class CacheEntryListToken extends com.google.gson.reflect.TypeToken<ArrayList<LocationEntry>> {
    public CacheEntryListToken() {}
}
