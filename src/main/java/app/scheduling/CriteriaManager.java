/*
 * Stores criteria values, each with a time to live, and tests CriteriaRule conditions against
 * them. In a second mode it collects integer ids instead. putValue fills a map of ExpiringValue
 * entries keyed by metric, which isActive, getExpiry and addExpiredTo read. Kind 4 instances
 * gather ids through addId until snapshot locks them. The shared instance from getInstance is of
 * the criteria kind.
 */
package app.scheduling;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

import app.flags.IdSnapshot;
import app.stat.LocationEntry;
import app.stat.StatTask;
import app.tasks.ExpiryTask;
import com.google.common.base.Preconditions;
import uk.org.galrivio.log.Log2;

public final class CriteriaManager {
  public static CriteriaManager instance;

  /**
   * This is true for criteria instances from the start, and for id instances once snapshot has
   * run; addId and snapshot both require it to be false.
   */
  public boolean locked;
  /**
   * Holds a SparseBooleanArray for kind 4 and otherwise a HashMap from metric name to
   * ExpiringValue; each method casts it to the type it expects.
   */
  public Object storage;

  // Kind 4 collects integer ids, any other kind stores criteria values
  public CriteriaManager(int kind) {
    switch (kind) {
      case 4:
        storage = new SparseBooleanArray();
        return;
      default:
        locked = true;
        storage = new HashMap<String, ExpiringValue>();
        return;
    }
  }

  // Singleton
  public static synchronized CriteriaManager getInstance() {
    if (instance == null) {
      Log2.tag("CriteriaManager").debug("getInstance: creating new instance");
      // Kind 0 gives a criteria map, so the shared instance accepts putValue but fails addId.
      instance = new CriteriaManager(0);
    }

    return instance;
  }

  public void addId(int id) {
    // Throws IllegalStateException for criteria instances and after snapshot, so ids can only be
    // added before the set is frozen.
    Preconditions.checkState(!locked);

    ((android.util.SparseBooleanArray) storage).append(id, true);
  }

  public void putValue(String key, int ttl, String value) {
    Log2.tag("CriteriaManager").debug("addOrReplace: setting %s with value %s, ttl: %s", key, value, ttl);

    // The expiry is fixed from the current time, so a ttl of 60 lapses one minute after this call;
    // putting the same key again replaces the entry and restarts its clock.
    ExpiringValue expiringValue = new ExpiringValue(ttl);
    expiringValue.value = value;
    ((HashMap<String, ExpiringValue>) storage).put(key, expiringValue);
  }

  public IdSnapshot snapshot() {
    Preconditions.checkState(!locked);

    // Locking before handing over the array makes any later addId or second snapshot fail its
    // check.
    locked = true;

    return new IdSnapshot((android.util.SparseBooleanArray) storage);
  }

  public void addExpiredTo(StatTask stat) {
    for (Map.Entry<String, ExpiringValue> entry: ((HashMap<String, ExpiringValue>) storage).entrySet()) {

      ExpiringValue value = entry.getValue();

      // Only entries still within their ttl are reported, and expired ones stay in the map.
      if (!value.isExpired()) {
        // Key "age" with value "30" gives the text "CRITERIA|age:30".
        final String str = "CRITERIA|" + entry.getKey() + ":" + value.value;
        LocationEntry le = new LocationEntry();
        le.text = str;
        le.kind = 0;
        le.order = 1;

        stat.engagements.add(le);
      }
    }
  }

  public LocalDateTime getExpiry(String key) throws Exception {
    HashMap<String, ExpiringValue> criteria = (HashMap<String, ExpiringValue>) storage;
    // The two exception messages tell an absent key apart from an expired or null entry.
    if (!criteria.containsKey(key))
      throw new Exception("Criteria not active");

    ExpiringValue storedValue = criteria.get(key);

    if (storedValue == null || storedValue.isExpired())
      throw new Exception("Criteria expired");

    return storedValue.expiry;
  }

  /**
   * Checks that all criteria given as an argument are active.
   */
  public boolean isAllActive(ArrayList<CriteriaRule> criterias) {
    for (CriteriaRule rule: criterias) {
      try {
        // The first false result ends the loop. A rule whose check throws is logged and skipped,
        // so it does not block the result, and an empty list returns true.
        if (!isActive(rule))
          return false;
      } catch (Exception e) {
        Log2.tag("CriteriaManager").error("isActive: check failed for %s", rule.metric);
      }
    }

    return true;
  }

  /**
   * Checks if a criteria given as an argument is active or not.
   */
  public boolean isActive(CriteriaRule criteria) {
    String metric = criteria.metric;
    HashMap<String, ExpiringValue> map =(HashMap<String, ExpiringValue>) storage;
    String storedValue = null;

    if (!map.containsKey(metric))
      Log2.tag("CriteriaManager").debug("getValue: %s, key does not exist, size %s", metric, map.size());
    else {
      ExpiringValue value = map.get(metric);
      if (value == null)
        Log2.tag("CriteriaManager").debug("getValue: %s, key is null", metric);
      else if (value.isExpired())
        Log2.tag("CriteriaManager").debug("getValue: %s, key expired", metric);
      else
        storedValue = value.value;
    }

    boolean result = false;

    // Missing, null and expired stored values all arrive here as null and fail the rule.
    if (storedValue == null) {
      Log2.tag("CriteriaManager").debug("isActive: null or expired stored value for %s", criteria.metric);
      return false;
    }

    if (criteria.value == null) {
      Log2.tag("CriteriaManager").debug("isActive: null schedule value for %s", criteria.metric);
      return false;
    }

    Log2.tag("CriteriaManager").debug("isActive: testing %s with %s and condition %s against %s", criteria.metric, criteria.value, criteria.condition, storedValue);

    try {
      // The stored value is on the left, so for gt a stored "10" against rule value "5" is true.
      // The contains forms test whether the rule text contains the stored value, so rule
      // "red,green" passes stored "green". "set" passes whenever a live value exists, and unknown
      // conditions leave the result false.
      switch (criteria.condition) {
        case "eq":
          result = (criteria.value.equals(storedValue));
          break;

        case "neq":
          result = (!criteria.value.equals(storedValue));
          break;

        case "gt":
          if (Integer.parseInt(storedValue) > Integer.parseInt(criteria.value)) {
            result = true;
          }
          break;

        case "gte":
          if (Integer.parseInt(storedValue) >= Integer.parseInt(criteria.value)) {
            result = true;
          }
          break;

        case "lt":
          if (Integer.parseInt(storedValue) < Integer.parseInt(criteria.value)) {
            result = true;
          }
          break;

        case "lte":
          if (Integer.parseInt(storedValue) <= Integer.parseInt(criteria.value)) {
            result = true;
          }
          break;

        case "contains":
          result = criteria.value.contains(storedValue);
          break;

        case "ncontains":
          result = !criteria.value.contains(storedValue);
          break;

        case "set":
          result = true;
          break;

        default:
          Log2.tag("CriteriaManager").info("isActive: %s, unknown condition %s", criteria.metric, criteria.condition);
      }
    } catch (NumberFormatException e) {
      Log2.tag("CriteriaManager").info("isActive: %s, unable to parse integer for comparison.", criteria.metric);
    }

    return result;
  }

  public void scheduleRefresh() {
    // Runs ExpiryTask on the main thread about one second after this call.
    new Handler(Looper.getMainLooper()).postDelayed(new ExpiryTask(this, 0), 1000);
  }

  public CriteriaManager() {}
}
