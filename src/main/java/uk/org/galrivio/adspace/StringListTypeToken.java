/*
 * Captures List<String> as a runtime type for Gson deserialization.
 */
package uk.org.galrivio.adspace;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class StringListTypeToken extends TypeToken<List<String>>
{
    public StringListTypeToken()
    {
    }
}
