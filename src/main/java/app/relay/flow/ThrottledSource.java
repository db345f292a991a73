package app.relay.flow;

import core.GeoManager;
import core.ManagedState;

import event.Event;

import pool.EventPool;

import zmq.Ctx;

public final class ThrottledSource extends ManagedState {

   public final int variant;
   public final EventPool pool;

   /**
    * The last superclass flag is false only for variant 1; every other value, including unexpected
    * ones, takes the true path.
    */
   public ThrottledSource(Ctx source, int CAPACITY, int quantum, int variant) {
      super(source, CAPACITY, quantum, variant != 1);
      this.variant = variant;
      // Variant 1 maps to kind 7; any other variant maps to kind 20.
      if (variant == 1) {
         settings.kind = 7;
      } else {
         settings.kind = 20;
      }
      pool = new EventPool(1);
   }

   @Override
   public final boolean isReady() {
      return pool.isReady();
   }

   @Override
   public final void onRemoved(Event event) {
      pool.release(event);
   }

   @Override
   public final GeoManager poll() {
      // Only variant 0 checks staleness; other variants return the first fetched entry as is,
      // which may be stale or null.
      if (variant == 0) {
         // variant 0 keeps fetching while the current entry is stale
         GeoManager entry = pool.next(tracker, null);
         // A null entry ends the loop and is returned to the caller.
         while (entry != null && entry.isStale()) {
            entry = pool.next(tracker, null);
            while (entry != null && entry.isStale()) {
               pool.next(tracker, null);
            }
            if (entry != null) {
               pool.next(tracker, null);
            }
         }
         return entry;
      }
      return pool.next(tracker, null);
   }

   @Override
   public final void onRegistered(Event event, boolean isActive, boolean isRegistering) {
      pool.offer(event);
   }

   @Override
   public final void onAdded(Event event) {
      pool.add(event);
   }
}
