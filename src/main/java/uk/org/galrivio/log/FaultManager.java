/*
 * Keeps the process-wide set of active faults in one lazily created instance, keyed by each
 * fault's key, so a new fault with an existing key replaces the old one. Faults carry an expiry;
 * pruneExpiredAndHasFaults and isActive remove expired entries when they are checked. load must
 * run before anything else calls getInstance, because it only reads SharedPreferences while no
 * instance exists. save writes the map back as JSON under the same preference key.
 */
package uk.org.galrivio.log;

import android.content.Context;
import android.content.SharedPreferences;

import json.ObjectConstructorFactory;

import com.google.common.base.Strings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.LocalDateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class FaultManager {
    public static FaultManager instance;
    /**
     * Raw map from fault key to Fault; load replaces it wholesale with the deserialized map.
     */
    public HashMap faults = new HashMap();
    public final Gson gson;

    public FaultManager() {
        // The registered adapter lets Gson write and rebuild the LocalDateTime fields of each
        // Fault.
        gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new ObjectConstructorFactory()).create();
    }

    /**
     * Expiry is counted from now, for example 60 gives a fault that stops being active one minute
     * later.
     */
    public static void add(String key, int code, int expirySeconds, String reason) {
        Fault fault = new Fault(code, reason, new LocalDateTime().plusSeconds(expirySeconds));
        fault.setKey(key);
        store(fault);
    }

    public final void save(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("FAULTS", 0).edit();
        if (this.faults.size() > 0) {
            // Serializes the singleton's map, not this object's; an empty map is written as "[]".
            edit.putString("faults", getInstance().gson.toJson(getInstance().faults));
        } else {
            edit.putString("faults", "[]");
        }
        edit.apply();
    }

    public static void store(Fault fault) {
        getInstance().faults.put(fault.getKey(), fault);
    }

    public static void removeDefaultFault() {
        // "1000" is the key that getKey gives a code-1000 fault stored without an explicit key.
        getInstance().faults.remove("1000");
    }

    public static String describe() {
        StringBuilder sb = new StringBuilder();
        for (Fault fault : (Collection<Fault>) getInstance().faults.values()) {
            sb.append("[");
            sb.append(fault.getCode());
            sb.append("] ");
            sb.append(fault.getReason());
            sb.append("\n");
        }
        return sb.toString();
    }

    public static synchronized FaultManager getInstance() {
        if (instance == null) {
            instance = new FaultManager();
        }
        return instance;
    }

    public static boolean hasFaults() {
        return pruneExpiredAndHasFaults();
    }

    public static boolean pruneExpiredAndHasFaults() {
        // Mode 0 makes the predicate test each entry's value as a Fault.
        getInstance().faults.entrySet().removeIf(new FaultPredicate(0));
        return getInstance().faults.size() > 0;
    }

    public static void load(Context context) {
        // If getInstance has already created the instance, loading is skipped and stored faults
        // are never read.
        if (instance == null) {
            instance = new FaultManager();
            try {
                String string = context.getSharedPreferences("FAULTS", 0).getString("faults", "[]");
                FaultManager faultManager = instance;
                // If this throws, the catch logs the error and the instance keeps its empty map.
                faultManager.faults = (HashMap) faultManager.gson.fromJson(string, new FaultMapType().getType());
                for (Fault fault : (Collection<Fault>) instance.faults.values()) {
                    // Stored faults with code 0 or no reason are repaired so describe always
                    // prints a code and reason.
                    if (fault.getCode() == 0) {
                        fault.clearCode();
                    }
                    if (Strings.isNullOrEmpty(fault.getReason())) {
                        fault.setUnknownReason();
                    }
                }
            } catch (Exception e) {
                Log2.tag("FaultManager").error("Unable to initialise faults. e: %s", e.getMessage());
            }
        }
    }

    public static boolean isActive(String key) {
        Fault fault = (Fault) getInstance().faults.get(key);
        if (fault != null) {
            if (!fault.isExpired()) {
                return true;
            }
            // An expired fault is dropped when it is looked up, so later checks of the same key
            // also report inactive.
            getInstance().faults.remove(key);
        }
        return false;
    }
}
