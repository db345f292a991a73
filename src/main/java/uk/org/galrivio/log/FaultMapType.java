/*
 * Records the generic type HashMap<String, Fault> so Gson can rebuild a map with typed Fault
 * values from JSON.
 */
package uk.org.galrivio.log;

import java.util.HashMap;

class FaultMapType extends com.google.gson.reflect.TypeToken<HashMap<String, Fault>> {
    public FaultMapType() {
    }
}
