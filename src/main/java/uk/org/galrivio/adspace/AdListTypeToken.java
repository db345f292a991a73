/*
 * Captures List<AdEntry> as a runtime type for Gson deserialization.
 */
package uk.org.galrivio.adspace;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import model.AdEntry;

class AdListTypeToken extends TypeToken<List<AdEntry>>
{
    public AdListTypeToken()
    {
    }
}
