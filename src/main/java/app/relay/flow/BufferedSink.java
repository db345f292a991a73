/*
 * Buffers events for a managed-state owner: offer hands each event and the inherited tracker to an
 * EventBuffer, isDrained reports that buffer's readiness, and the register, remove and release
 * callbacks keep its contents current. The variant set at construction picks the settings kind and
 * makes the last super argument false only for variant 1.
 */
package app.relay.flow;

import buffer.EventBuffer;

import bytes.util.Errno;

import core.GeoManager;
import core.ManagedState;

import event.Event;

import java.util.ArrayList;

import zmq.Ctx;

public final class BufferedSink extends ManagedState {

   public final int variant;
   public final EventBuffer buffer;

   public BufferedSink(Ctx source, int CAPACITY, int quantum, int variant) {
      super(source, CAPACITY, quantum, variant != 1);
      this.variant = variant;
      if (variant == 1) {
         settings.kind = 8;
      } else {
         settings.kind = 19;
      }
      buffer = new EventBuffer();
   }

   @Override
   public final boolean offer(GeoManager event) {
      // Only variant 0 checks staleness; a stale event sets errno 22 and returns false without
      // reaching the buffer.
      if (variant == 0) {
         // variant 0 rejects stale entries
         if (event.isStale()) {
            Errno.set(22);
            return false;
         }
         return buffer.offer(event, tracker, null);
      }
      return buffer.offer(event, tracker, null);
   }

   @Override
   public final boolean isDrained() {
      return buffer.isReady();
   }

   @Override
   public final void onRegistered(Event event, boolean dropped, boolean isRegistering) {
      event.active = false;
      ((ArrayList) buffer.items).add(event);
      buffer.add(event);
   }

   @Override
   public final void onRemoved(Event event) {
      buffer.remove(event);
   }

   @Override
   public final void onReleased(Event event) {
      // A released event goes back into the buffer through the same add that registration uses.
      buffer.add(event);
   }
}
