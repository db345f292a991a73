/*
 * Keeps per-key integer counts and clears them the first time one is read on a new day.
 */
package app.scheduling;

import android.content.Context;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public final class DailyValueCache {
   public static final Object LOCK = new Object();
   public LocalDateTime resetDate;
   public final HashMap cache = new HashMap();
   public final HashMap counts;
   public final Context context;

   public DailyValueCache(Context context) {
      this.context = context;
      this.counts = new HashMap();
      this.resetDate = new LocalDateTime();
   }

   public final int getCount(int key) {
      // withMillisOfDay(0) gives today's midnight, so a reset time from yesterday clears the
      // counts and restamps the reset time with the current time.
      if(this.resetDate.isBefore(new LocalDateTime().withMillisOfDay(0))) {
         this.counts.clear();
         this.resetDate = new LocalDateTime();
      }

      HashMap counts = this.counts;
      if(counts.containsKey(Integer.valueOf(key))) {
         try {
            int count = ((Integer)counts.get(Integer.valueOf(key))).intValue();
            return count;
         } catch (NullPointerException e) {
            // A key mapped to null yields 0 instead of failing on unboxing.
            return 0;
         }
      }

      return 0;
   }
}
