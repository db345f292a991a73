/*
 * Keeps one layout on screen and one prepared behind it, stepping through a schedule list.
 * setNextLayout builds the following entry into nextLayout. startNextLayout stops the current
 * layout and swaps the prepared one in. triggerStartNextLayout asks for that swap through EventBus
 * events chosen by sync leader or follower role. currentLayout, nextLayout, sequence and the
 * schedule lists are mostly read and changed under lock, while the settingNextLayout, retryQueued
 * and startTriggered flags make overlapping calls defer through delayed Handler posts.
 * replaceSchedule and replaceSyncSchedule install new schedules and drop a prepared layout that no
 * longer fits.
 */
package app.scheduling;

import events.PrepareNextLayoutEvent;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.Scene;

import de.greenrobot.event.EventBus;


import events.LayoutNotRunnableEvent;
import events.NextLayoutClearedEvent;
import events.LayoutStartNextEvent;
import events.SyncPubLayoutStartEvent;
import events.SyncPubNonSyncLayoutEvent;

import exceptions.EmptyScheduleException;
import exceptions.LayoutStartException;
import exceptions.NoAdAvailableException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

import app.quavalor.CommonUtils;

public final class LayoutController {
   public WidgetHitTester currentLayout;
   public WidgetHitTester nextLayout;
   /**
    * Monitor held by almost every method that reads or swaps currentLayout or nextLayout;
    * startNextLayout is also synchronized on the instance and takes this monitor inside that one.
    */
   public final Object lock = new Object();
   /**
    * startNextLayout returns at once while this is false; stop sets it false.
    */
   public boolean running = false;
   /**
    * True while a layout is being built for nextLayout; startNextLayout then reposts itself after
    * 500 ms instead of swapping a half-built layout in, and setNextLayout returns at once rather
    * than building a second one.
    */
   public boolean settingNextLayout = false;
   /**
    * Set when startNextLayout has posted its 500 ms retry, so further calls return instead of
    * stacking more retries; changeLayoutTo also waits while it is set.
    */
   public boolean retryQueued = false;
   /**
    * Set by triggerStartNextLayout and cleared at the end of startNextLayout, so changeLayoutTo
    * keeps deferring while a requested swap is pending.
    */
   public boolean startTriggered = false;
   public ArrayList schedule = new ArrayList();
   /**
    * Index into schedule of the item last chosen for nextLayout; -1 makes the next setNextLayout
    * start at index 0 after its increment.
    */
   public int sequence = -1;
   /**
    * Items looked up by findSyncScheduleForEvent, matched on their priority field.
    */
   public ArrayList syncSchedule = new ArrayList();
   /**
    * Posted by startNextLayout for its delayed retry; the same instance is reused for every post.
    */
   public final LayoutRunnable startNextRetry = new LayoutRunnable(this, 0);
   public final LayoutRunnable overlayRetry = new LayoutRunnable(this, 1);
   public final Player player;
   public final DisplayManager layoutProvider;
   public final Scene displayState;

   public LayoutController(Player player, DisplayManager layoutProvider, Scene displayState) {
      super();
      this.player = player;
      this.layoutProvider = layoutProvider;
      this.displayState = displayState;
   }

   /**
    * Acts only when the current layout's config reports isScheduled as false, raising the regions
    * of every overlay held by layoutProvider and logging any failure. currentLayout must be
    * non-null when this is called.
    */
   public final void bringOverlaysToFront() {
      if (!this.currentLayout.config.isScheduled()) {
         Log2.tag("XFA:LayoutManager").debug("bringOverlaysBackOnTop: Bringing overlays forward.");

         try {
            for (WidgetHitTester overlay : (ArrayList<WidgetHitTester>) this.layoutProvider.overlays) {
               overlay.bringRegionsToFront();
            }
         } catch (Exception e) {
            Object[] args = new Object[]{e.getMessage()};
            Log2.tag("XFA:LayoutManager").error("bringOverlaysBackOnTop: Cannot bring overlays on top: %s", args);
         }
      }
   }

   /**
    * Skips the call when no layout is current or it isn't visible; any exception is logged at
    * debug level only.
    */
   public final void bringToFront() {
      try {
         synchronized (this.lock) {
            WidgetHitTester current = this.currentLayout;
            if (current != null && current.isVisible()) {
               this.currentLayout.bringRegionsToFront();
            }
         }
      } catch (Exception e) {
         Log2.tag("XFA:LayoutManager").debug(CommonUtils.appendExceptionMessage(e, new StringBuilder("bringToFront: ")));
      }
   }

   /**
    * The forward methods share one pattern: under lock, the input goes to the current layout only
    * if it exists and is visible, and is dropped otherwise. Here the key code goes to
    * executeShellCommand.
    */
   public final void forwardKeyPress(int keyCode) {
      synchronized (this.lock) {
         WidgetHitTester current = this.currentLayout;
         if (current != null && current.isVisible()) {
            this.currentLayout.executeShellCommand(keyCode);
         }
      }
   }

   /**
    * Linear scan in list order, so the first item whose priority equals scheduleId wins and later
    * duplicates are never reached. A miss throws a plain Exception, which
    * setNextLayoutToMatchSyncEvent catches and logs.
    */
   public final ScheduleItem findSyncScheduleForEvent(int scheduleId) throws Exception {
      Log2.tag("XFA:LayoutManager").verbose("findSyncScheduleForEvent: %s", scheduleId);
      for (ScheduleItem item : (ArrayList<ScheduleItem>) this.syncSchedule) {
         if (item.priority == scheduleId) {
            return item;
         }
      }

      Log2.tag("XFA:LayoutManager").debug("findSyncScheduleForEvent: scheduleId %s not in sync events", scheduleId);
      throw new Exception("Not found");
   }

   /**
    * Returns the live list, not a copy; replaceSchedule clears this list before switching to its
    * clone, so a caller still holding it sees it emptied.
    */
   public final ArrayList getSchedule() {
      return this.schedule;
   }

   /**
    * True only when a visible current layout has a drawer whose findMediaById returns non-null for
    * widgetId; the early return inside the synchronized block still releases lock.
    */
   public final boolean hasWidget(int widgetId) {
      boolean found;
      synchronized (this.lock) {
         WidgetHitTester current = this.currentLayout;
         found = false;
         if (current == null || !current.isVisible()) {
            return false;
         }

         RegionPlayer drawer = this.currentLayout.drawer;
         if (drawer != null && drawer.findMediaById(widgetId) != null) {
            found = true;
         }
      }
      return found;
   }

   /**
    * Same visibility check as the forward methods but without taking lock, so it reads whatever
    * currentLayout holds at that moment.
    */
   public final boolean isCurrentLayoutActive() {
      WidgetHitTester current = this.currentLayout;
      return current != null && current.isVisible();
   }

   /**
    * Jumps straight to layoutId, bypassing schedule order: it either starts an already prepared
    * matching nextLayout, or builds one from ScheduleItem.forLayout, replaces nextLayout with it
    * and starts it.
    */
   public final void changeLayoutTo(int layoutId) {
      Log2.tag("XFA:LayoutManager").verbose("layoutChangeTo: %s", layoutId);

      try {
         synchronized (this.lock) {
            // While a swap is requested, a layout is being built or a retry is queued, the request
            // is reposted every 1000 ms with no retry limit. new Handler() binds to the calling
            // thread's Looper, so callers need one.
            if (this.startTriggered || this.settingNextLayout || this.retryQueued) {
               Log2.tag("XFA:LayoutManager").debug("layoutChangeTo: %s, already setting the next layout, so we have to wait", layoutId);
               (new Handler()).postDelayed(() -> this.changeLayoutTo(layoutId), 1000L);
               return;
            }

            WidgetHitTester next = this.nextLayout;
            // A destroyed nextLayout counts as absent, so it is rebuilt rather than started.
            if (next == null || next.isDestroyed() || this.nextLayout.layoutId != layoutId) {
               Log2.tag("XFA:LayoutManager").debug("layoutChangeTo: %s, load in the layout and start it, removing the next one.", layoutId);
               this.settingNextLayout = true;
               ScheduleItem item = ScheduleItem.forLayout(layoutId);
               WidgetHitTester layout = new WidgetHitTester(this.player, this.layoutProvider.getDisplayBounds(false), item, this.displayState);
               layout.constructFromFile();
               // If the new layout cannot run, nextLayout keeps its old value and nothing starts;
               // the flag is still cleared below.
               if (layout.canRun()) {
                  WidgetHitTester previousNext = this.nextLayout;
                  if (previousNext != null && !previousNext.isDestroyed()) {
                     this.nextLayout.destroy();
                  }

                  this.nextLayout = layout;
                  // displayState.nextInstanceId always follows the instance id of whatever becomes
                  // nextLayout.
                  this.displayState.nextInstanceId = layout.instanceId;
                  // Cleared before startNextLayout so that call doesn't see the flag and defer.
                  this.settingNextLayout = false;
                  this.startNextLayout();
               }
               this.settingNextLayout = false;
               return;
            }

            Log2.tag("XFA:LayoutManager").debug("layoutChangeTo: %s, already the next layout", layoutId);
            this.startNextLayout();
         }
      } catch (Exception e) {
         Object[] args = new Object[]{e.getMessage()};
         Log2.tag("XFA:LayoutManager").error("layoutChangeTo: exception = %s", args);
         // Cleared on failure too, otherwise setNextLayout and startNextLayout would keep
         // deferring.
         this.settingNextLayout = false;
      }
   }

   /**
    * Drops a layout by id from both slots: a matching nextLayout is destroyed and announced with
    * NextLayoutClearedEvent, and a matching current layout triggers a move on. When both match,
    * the trigger runs after nextLayout is already null.
    */
   public final void removeLayout(int layoutId) {
      synchronized (this.lock) {
         WidgetHitTester next = this.nextLayout;
         if (next != null && next.layoutId == layoutId) {
            next.destroy();
            this.nextLayout = null;
            EventBus.getDefault().post(new NextLayoutClearedEvent());
         }

         WidgetHitTester current = this.currentLayout;
         if (current != null && current.layoutId == layoutId) {
            this.triggerStartNextLayout();
         }
      }
   }

   /**
    * Destroys any prepared layout and steps sequence back one, wrapping below zero to the last
    * index: with 4 items, sequence 0 becomes 3. With nextLayout now null, startNextLayout, if
    * running and not already retrying, posts a retry instead of swapping at once.
    */
   public final void showPreviousLayout() {
      Log2.tag("XFA:LayoutManager").verbose("layoutPrevious: current sequence = %s", this.sequence);

      try {
         synchronized (this.lock) {
            WidgetHitTester next = this.nextLayout;
            if (next != null) {
               next.destroy();
               this.nextLayout = null;
            }

            --this.sequence;
            if (this.sequence < 0) {
               this.sequence = this.schedule.size() - 1;
            }

            this.startNextLayout();
         }
      } catch (Exception e) {
         Object[] args = new Object[]{e.getMessage()};
         Log2.tag("XFA:LayoutManager").error("layoutPrevious: exception = %s", args);
      }
   }

   public final void forwardMotion(int x, int y) {
      synchronized (this.lock) {
         WidgetHitTester current = this.currentLayout;
         if (current != null && current.isVisible()) {
            this.currentLayout.showWidget(x, y);
         }
      }
   }

   public final void forwardScroll(int value) {
      synchronized (this.lock) {
         WidgetHitTester current = this.currentLayout;
         if (current != null && current.isVisible()) {
            this.currentLayout.refreshRegion(value);
         }
      }
   }

   public final void forwardClick(int value) {
      synchronized (this.lock) {
         WidgetHitTester current = this.currentLayout;
         if (current != null && current.isVisible()) {
            this.currentLayout.previousMedia(value);
         }
      }
   }

   /**
    * Installs a shallow clone of newSchedule and returns whether the current layout may keep
    * playing under it. It also resets sequence when the current item dropped out, and destroys a
    * prepared layout that no longer matches the entry that would follow.
    */
   public final boolean replaceSchedule(ArrayList newSchedule) {
      Log2.tag("XFA:LayoutManager").debug("replaceSchedule: Replacing Schedule");
      int nextIndex = 0;
      boolean stillScheduled;
      synchronized (this.lock) {
         this.schedule.clear();
         this.schedule = (ArrayList) newSchedule.clone();
         WidgetHitTester current = this.currentLayout;
         // With no current layout there is nothing to keep, so sequence restarts and false is
         // returned.
         if (current == null) {
            Log2.tag("XFA:LayoutManager").debug("replaceSchedule: No current Layout, resetting sequence");
            this.sequence = -1;
            stillScheduled = false;
         } else if (current.layoutId == 0) {
            Log2.tag("XFA:LayoutManager").debug("replaceSchedule: Splash Screen active, resetting sequence only");
            this.sequence = -1;
            stillScheduled = true;
         } else {
            ScheduleItem config = current.config;
            // Only items with a timeout, a positive priority or alwaysOn must be found in the new
            // schedule, by equals; a sync follower also keeps a current item whose dirty flag is
            // set. Every other current item is kept regardless.
            if (config.hasTimeout || config.priority > 0 || config.alwaysOn) {
               Log2.tag("XFA:LayoutManager").debug("replaceSchedule: Current Layout %s", this.currentLayout.describe());
               stillScheduled = this.schedule.contains(this.currentLayout.config)
                     || (XmdsConfig.isSyncFollower() && this.currentLayout.config.dirty);

               // sequence is reset when the item dropped out or when sequence exceeds the list
               // size: with 3 items, sequence 5 resets to -1.
               if (!stillScheduled || this.schedule.size() < this.sequence) {
                  Object[] args = new Object[]{this.currentLayout.describe()};
                  Log2.tag("XFA:LayoutManager").info("replaceSchedule: Current layout no-longer scheduled, or sequence needs resetting: %s", args);
                  this.sequence = -1;
               }
            } else {
               Log2.tag("XFA:LayoutManager").debug("replaceSchedule: We're showing a schedule with ID 0 or below, which is not an override, and not the default, so we should keep that up");
               stillScheduled = true;
            }
         }

         // A sync follower leaves a prepared item with the dirty flag alone. Otherwise the
         // expected index is sequence + 1 when in range, else 0: sequence 4 in a 5-item list
         // checks index 0, as does a sequence just reset to -1.
         if (this.nextLayout != null && (!XmdsConfig.isSyncFollower() || !this.nextLayout.config.dirty)) {
            Log2.tag("XFA:LayoutManager").debug("replaceSchedule: Next Layout %s", this.nextLayout.describe());
            int candidate = this.sequence + 1;
            if (candidate < this.schedule.size()) {
               nextIndex = candidate;
            }

            // A prepared layout whose config isn't equal to the item at that index is destroyed,
            // leaving nextLayout null so it must be rebuilt from the new schedule. An empty
            // schedule keeps the prepared layout.
            if (this.schedule.size() > 0 && !((ScheduleItem) this.schedule.get(nextIndex)).equals(this.nextLayout.config)) {
               Log2.tag("XFA:LayoutManager").debug("replaceSchedule: Destroying next layout in sequence %s which does not match", nextIndex);
               this.nextLayout.destroy();
               this.nextLayout = null;
            }
         }

         Log2.tag("XFA:LayoutManager").debug("replaceSchedule: Current Still Scheduled: [%s]", stillScheduled);
      }
      return stillScheduled;
   }

   /**
    * Same swap as replaceSchedule, without any checks against the current or prepared layout.
    */
   public final void replaceSyncSchedule(ArrayList newSchedule) {
      Log2.tag("XFA:LayoutManager").verbose("replaceSyncSchedule: Replacing Schedule");
      synchronized (this.lock) {
         this.syncSchedule.clear();
         this.syncSchedule = (ArrayList) newSchedule.clone();
      }
   }

   /**
    * Picks the next runnable schedule entry after sequence and builds it into nextLayout, trying
    * at most as many entries as the schedule holds. If the schedule is empty or nothing can be
    * built, layoutProvider.buildLayout supplies a fallback layout instead.
    */
   public final void setNextLayout() {
      if (this.settingNextLayout) {
         Log2.tag("XFA:LayoutManager").verbose("setNextLayout: already setting next layout");
         return;
      }

      Log2.tag("XFA:LayoutManager").verbose("setNextLayout: next layout is %s set", this.nextLayout == null ? "not" : "already");
      // The flag is set before lock is taken, so a second caller arriving meanwhile returns at the
      // check above instead of waiting for lock.
      this.settingNextLayout = true;
      synchronized (this.lock) {
         try {
            // Destroyed but not set to null; the reference is overwritten only when a new layout
            // is chosen or the fallback is built.
            if (this.nextLayout != null) {
               Log2.tag("XFA:LayoutManager").verbose("setNextLayout: Next Layout already set, destroying it.");
               this.nextLayout.destroy();
            }
         } catch (Exception e) {
            Object[] args = new Object[]{e.getMessage()};
            Log2.tag("XFA:LayoutManager").error("setNextLayout: Existing next Layout can't be cleared, e: %s", args);
         }

         try {
            WidgetHitTester current = this.currentLayout;
            // A current item with priority 0 restarts the schedule: -1 plus the increment below
            // gives index 0. Otherwise sequence moves one past its last value.
            if (current != null && current.config.priority == 0) {
               this.sequence = -1;
            }

            ++this.sequence;
            if (this.schedule.isEmpty()) {
               throw new EmptyScheduleException();
            }

            // tries caps the loop at the schedule size, and sequence wraps to 0 when it runs off
            // the end. With 3 items and sequence 2, the increment above gives 3, which wraps to 0;
            // if items 0, 1 and 2 all report canRun false, the fourth pass throws and the fallback
            // below runs.
            int tries = 0;
            while (true) {
               if (tries >= this.schedule.size()) {
                  throw new Exception("Schedule Invalid: size is " + this.schedule.size());
               }

               ++tries;
               if (this.sequence >= this.schedule.size()) {
                  this.sequence = 0;
               }

               ScheduleItem item = (ScheduleItem) this.schedule.get(this.sequence);
               Log2.tag("XFA:LayoutManager").verbose("setNextLayout: trying current sequence %s", this.sequence);
               // sizes holds a stored sub-index per label and hitCounts a counter per label. Once
               // the counter reaches item.count, the sub-index advances, wrapping to 0, and is
               // recorded; otherwise the counter is incremented. With count 2, three subItems,
               // stored index 1 and counter 2, index 2 is recorded and subItems[2] plays; from
               // index 2 it wraps to 0, where the item itself is used.
               if (item.paused) {
                  // Move on to the next sub-item once the current one has reached its count
                  FileManager fileManager = FileManager.getInstance(this.player.getApplicationContext());
                  Hashtable sizes = fileManager.sizes;
                  int subIndex = sizes.containsKey(item.label) ? (Integer) sizes.get(item.label) : 0;
                  Hashtable hitCounts = fileManager.hitCounts;
                  int hits = hitCounts.containsKey(item.label) ? (Integer) hitCounts.get(item.label) : 0;
                  if (hits >= item.count) {
                     ++subIndex;
                     if (subIndex >= item.subItems.size()) {
                        subIndex = 0;
                     }

                     fileManager.recordFile(subIndex, item.label);
                  } else {
                     fileManager.incrementCount(item.label);
                  }

                  if (subIndex > 0) {
                     item = (ScheduleItem) item.subItems.get(subIndex);
                  }
               }

               try {
                  WidgetHitTester layout = new WidgetHitTester(this.player, this.layoutProvider.getDisplayBounds(false), item, this.displayState);
                  layout.constructFromFile();
                  // A runnable layout ends the search with sequence left at its index, which
                  // replaceSchedule and startNextLayout use to find the item after it.
                  if (layout.canRun()) {
                     this.nextLayout = layout;
                     this.displayState.nextInstanceId = layout.instanceId;
                     item.isDefault = true;
                     Log2.tag("XFA:LayoutManager").verbose("setNextLayout: layout set: %s", layout.layoutId);
                     break;
                  }

                  // A layout that can't run is destroyed and the loop moves on; an alwaysOn item
                  // also posts LayoutNotRunnableEvent, ignoring any failure of that post.
                  Log2.tag("XFA:LayoutManager").debug("setNextLayout: canRun is false for %s", layout.layoutId);
                  item.isDefault = false;
                  if (layout.config.hidden) {
                     layout.resetWidgets();
                  }

                  layout.destroy();
                  if (item.alwaysOn) {
                     try {
                        EventBus.getDefault().post(new LayoutNotRunnableEvent());
                     } catch (Exception ignored) {
                     }
                  }
               } catch (NoAdAvailableException e) {
                  Log2.tag("XFA:LayoutManager").verbose("setNextLayout: no adspace ad available, skipping");
               } catch (Exception e) {
                  Object[] args = new Object[]{tries, this.sequence, e.getMessage()};
                  Log2.tag("XFA:LayoutManager").debug("setNextLayout: can't create Layout. tries: %s, currentSequence: %s, e: %s ", args);
                  this.schedule.remove(item);
               }

               ++this.sequence;
            }
         } catch (Exception e) {
            if (e instanceof EmptyScheduleException) {
               Log2.tag("XFA:LayoutManager").debug("setNextLayout: Empty schedule.");
            } else {
               Log2.tag("XFA:LayoutManager").error("setNextLayout: Cannot set the next Layout from the Schedule. e: %s", e.getMessage());
            }

            try {
               WidgetHitTester splash = this.nextLayout = this.layoutProvider.buildLayout();
               this.displayState.nextInstanceId = splash.instanceId;
            } catch (Exception e1) {
               Object[] args = new Object[]{e1.getMessage()};
               Log2.tag("XFA:LayoutManager").error("setNextLayout: Unable to prepare next layout and unable to show splash screen. e: %s", args);
            }
         }
      }

      // Reached on every path, since the blocks above catch every Exception.
      this.settingNextLayout = false;
   }

   /**
    * Prepares, without starting, the sync-schedule item whose priority equals scheduleId; if it
    * can run it replaces nextLayout, otherwise nextLayout is untouched. A missing id throws before
    * the flag is set and is only logged.
    */
   public final void setNextLayoutToMatchSyncEvent(int scheduleId) {
      Log2.tag("XFA:LayoutManager").verbose("setNextLayoutToMatchSyncEvent: scheduleId = %s", scheduleId);

      try {
         ScheduleItem item = this.findSyncScheduleForEvent(scheduleId);
         Object[] args = new Object[]{item.getKey()};
         Log2.tag("XFA:LayoutManager").verbose("setNextLayoutToMatchSyncEvent: found layout %s", args);
         this.settingNextLayout = true;
         synchronized (this.lock) {
            WidgetHitTester layout = new WidgetHitTester(this.player, this.layoutProvider.getDisplayBounds(false), item, this.displayState);
            layout.constructFromFile();
            if (layout.canRun()) {
               WidgetHitTester next = this.nextLayout;
               if (next != null && !next.isDestroyed()) {
                  this.nextLayout.destroy();
               }

               this.nextLayout = layout;
               this.displayState.nextInstanceId = layout.instanceId;
               this.settingNextLayout = false;
            }
            this.settingNextLayout = false;
         }
      } catch (Exception e) {
         Object[] args = new Object[]{scheduleId, e.getMessage()};
         Log2.tag("XFA:LayoutManager").error("setNextLayoutToMatchSyncEvent: scheduleId: %s, exception = %s", args);
         this.settingNextLayout = false;
      }
   }

   /**
    * Swaps nextLayout in as the current layout. It returns early when not running or when a retry
    * is already queued, and queues a retry instead when the next layout is still being built or
    * absent.
    */
   public final synchronized void startNextLayout() {
      if (!this.running) {
         Log2.tag("XFA:LayoutManager").verbose("startNextLayout: Not running.");
         return;
      }

      Log2.tag("XFA:LayoutManager").debug("startNextLayout: setting next layout %s, next layout is %s", this.settingNextLayout, this.nextLayout == null ? "not set" : "already set");
      if (this.retryQueued) {
         Log2.tag("XFA:LayoutManager").debug("startNextLayout: Retry is queued, don't queue again.");
         return;
      }

      if (this.settingNextLayout) {
         Log2.tag("XFA:LayoutManager").debug("startNextLayout: setting next layout, queue retry");
         this.retryQueued = true;
         (new Handler()).postDelayed(this.startNextRetry, 500L);
         return;
      }

      // With nothing prepared, a second LayoutRunnable is posted after 50 ms, ahead of the 500 ms
      // retry of this method.
      if (this.nextLayout == null) {
         Log2.tag("XFA:LayoutManager").debug("startNextLayout: not setting next layout, will do that and queue retry.");
         this.retryQueued = true;
         (new Handler()).postDelayed(this.startNextRetry, 500L);
         (new Handler()).postDelayed(new LayoutRunnable(this, 2), 50L);
         return;
      }

      Log2.tag("XFA:LayoutManager").debug("startNextLayout: Proceed with starting the next Layout. %s", this.nextLayout.describe());
      synchronized (this.lock) {
         // stopDuration becomes the longest animationDuration among the stopped layout's regions:
         // regions of 300 and 800 ms give 800, and the new layout's regions are raised only after
         // that delay.
         long stopDuration = 0L;
         try {
            if (this.currentLayout != null) {
               Log2.tag("XFA:LayoutManager").debug("startNextLayout: Stopping current Layout %s ", this.currentLayout.describe());
               this.currentLayout.stop(false);
               CopyOnWriteArrayList regions = this.currentLayout.regions;
               if (regions != null) {
                  Iterator iterator = regions.iterator();
                  long longest = 0L;
                  while (iterator.hasNext()) {
                     longest = Math.max(longest, ((RegionPlayer) iterator.next()).animationDuration);
                  }
                  stopDuration = longest;
               }
            }

            Log2.tag("XFA:LayoutManager").debug("startNextLayout: Current Layout stopped and cleared. Stopping duration: %s", stopDuration);
         } catch (Exception e) {
            Log2.tag("XFA:LayoutManager").error("startNextLayout: Stopping: e = %s", e.getMessage());
         }

         // From here until the swap succeeds there is no current layout, so isCurrentLayoutActive,
         // which doesn't take lock, reports none.
         this.currentLayout = null;

         try {
            // canRun is checked again because the layout may have changed since it was prepared,
            // per the exception message; a failure goes to the fallback below.
            if (!this.nextLayout.canRun()) {
               this.nextLayout.destroy();
               throw new LayoutStartException("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
            }

            this.currentLayout = this.nextLayout;
            this.nextLayout = null;
            Log2.tag("XFA:LayoutManager").verbose("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");

            try {
               Log2.tag("XFA:LayoutManager").verbose("startNextLayout: Starting current layout %s", this.currentLayout.describe());
               this.currentLayout.start();
               // Records the started layout id as text in the shared LicenceState.xmrState.
               LicenceState.xmrState = "" + this.currentLayout.layoutId;
            } catch (Exception e) {
               Object[] args = new Object[]{e.getMessage()};
               Log2.tag("XFA:LayoutManager").error("startNextLayout: Layout failed to start. e = %s", args);
               // A default layout that fails to start is cleared from layoutProvider.defaultLayout
               // before the failure reaches the fallback.
               if (this.currentLayout.config.equals(this.layoutProvider.defaultLayout)) {
                  this.layoutProvider.defaultLayout = null;
               }

               throw new LayoutStartException("Layout wont start: " + e.getMessage());
            }

            Scene state = this.displayState;
            int instanceId = this.currentLayout.instanceId;
            // The previous currentInstanceId moves into priorInstanceId before it takes the new id.
            state.priorInstanceId = state.currentInstanceId;
            state.currentInstanceId = instanceId;
            Log2.tag("XFA:LayoutManager").debug("startNextLayout: Layout %s started", this.currentLayout.describe());

            try {
               // Above 0, raising the regions is left to a posted LayoutRunnable; at 0, the
               // regions and overlays are raised and a layout pass on the root view is requested
               // at once.
               if (stopDuration > 0L) {
                  (new Handler()).postDelayed(new LayoutRunnable(this, 3), stopDuration);
               } else {
                  this.currentLayout.bringRegionsToFront();
                  this.bringOverlaysToFront();
                  this.displayState.root.requestLayout();
               }
            } catch (Exception e) {
               Object[] args = new Object[]{e.getMessage()};
               Log2.tag("XFA:LayoutManager").error("startNextLayout: Cannot bring current layout on top: %s", args);
            }
         } catch (Exception e) {
            // Any failure in the swap stops whatever is current, then starts
            // layoutProvider.buildLayout as the current layout and records its instance ids as on
            // success. If that fails too, LayoutStartNextEvent is posted after 2000 ms to try
            // again.
            Object[] args = new Object[]{e.getMessage()};
            Log2.tag("XFA:LayoutManager").error("startNextLayout: e = %s", args);

            try {
               this.currentLayout.stop(true);
            } catch (Exception e1) {
               Object[] stopArgs = new Object[]{e1.getMessage()};
               Log2.tag("XFA:LayoutManager").error("startNextLayout: Unable to stop currentLayout after a partial start. e: %s", stopArgs);
            }

            this.currentLayout = null;

            try {
               this.currentLayout = this.layoutProvider.buildLayout();
               this.currentLayout.start();
               Scene state = this.displayState;
               int instanceId = this.currentLayout.instanceId;
               state.priorInstanceId = state.currentInstanceId;
               state.currentInstanceId = instanceId;
               Log2.tag("XFA:LayoutManager").debug("startNextLayout: Current Layout set to Splash Screen.");
            } catch (Exception e1) {
               Log2.tag("XFA:LayoutManager").error("startNextLayout: Unable to start default or splash - DOA: e = %s", e.getMessage());
               (new Handler()).postDelayed(() -> EventBus.getDefault().post(new LayoutStartNextEvent()), 2000L);
            }
         }

         // Clearing this lets changeLayoutTo proceed again; it runs on every path through this
         // block.
         this.startTriggered = false;
         // A non-leader showing an item with the dirty flag, a sync event per the log, skips
         // preparation; otherwise PrepareNextLayoutEvent is posted after 2500 ms.
         if (this.currentLayout != null && !XmdsConfig.isSyncLeader() && this.currentLayout.config.dirty) {
            Log2.tag("XFA:LayoutManager").debug("startNextLayout: We do not have to prepare the next layout because our current one is a sync event.");
         } else {
            Log2.tag("XFA:LayoutManager").debug("startNextLayout: Prepare next Layout.");
            (new Handler()).postDelayed(() -> EventBus.getDefault().post(new PrepareNextLayoutEvent()), 2500L);
         }

         // The leader peeks at the item after sequence, wrapping to 0: with 3 items and sequence 2
         // it checks index 0. If that item has the dirty flag, a PostEventRunnable carrying its
         // priority, the same field findSyncScheduleForEvent matches, is posted after 2500 ms.
         if (XmdsConfig.isSyncLeader() && this.schedule.size() > 0) {
            int nextIndex = this.sequence + 1;
            ArrayList currentSchedule = this.schedule;
            ScheduleItem nextItem = (ScheduleItem) currentSchedule.get(nextIndex >= currentSchedule.size() ? 0 : nextIndex);
            if (nextItem.dirty) {
               Log2.tag("XFA:LayoutManager").verbose("startNextLayout: lead with next as sync, informing followers.");
               int scheduleId = nextItem.priority;
               (new Handler()).postDelayed(new PostEventRunnable(scheduleId), 2500L);
            }
         }
      }
   }

   /**
    * Tears down both slots and empties the schedule without taking lock; only a visible current
    * layout gets stop(true) before destroy. With running false, startNextLayout returns at once.
    */
   public final void stop() {
      Log2.tag("XFA:LayoutManager").verbose("stop");
      this.running = false;
      WidgetHitTester current = this.currentLayout;
      if (current != null) {
         if (current.isVisible()) {
            this.currentLayout.stop(true);
         }

         this.currentLayout.destroy();
         this.currentLayout = null;
      }

      WidgetHitTester next = this.nextLayout;
      if (next != null) {
         next.destroy();
         this.nextLayout = null;
      }

      this.schedule.clear();
   }

   /**
    * Asks for a swap through EventBus rather than calling startNextLayout directly, choosing
    * events by sync role. It sets startTriggered, so changeLayoutTo waits until startNextLayout
    * clears it.
    */
   public final void triggerStartNextLayout() {
      Log2.tag("XFA:LayoutManager").verbose("triggerStartNextLayout");
      synchronized (this.lock) {
         this.startTriggered = true;
         WidgetHitTester next = this.nextLayout;
         boolean nextIsSync = next != null && next.config.dirty;

         if (XmdsConfig.isSyncLeader()) {
            if (nextIsSync) {
               Log2.tag("XFA:LayoutManager").debug("triggerStartNextLayout: lead going to a sync layout, informing followers.");
               // Leader and followers share one start tick: with uptimeMillis 100000 and
               // syncSwitchDelay 500 the tick is 100500, sent to followers in
               // SyncPubLayoutStartEvent and to the local LayoutStartNextEvent.
               long startTick = SystemClock.uptimeMillis() + XmdsConfig.syncSwitchDelay;
               EventBus.getDefault().post(new SyncPubLayoutStartEvent(this.nextLayout.config.priority, startTick));
               Object[] args = new Object[]{startTick, (long) XmdsConfig.syncSwitchDelay};
               Log2.tag("XFA:LayoutManager").debug("triggerStartNextLayout: starting next layout at tick %s, delay of %s", args);
               EventBus.getDefault().post(new LayoutStartNextEvent(startTick, true));
            } else {
               WidgetHitTester current = this.currentLayout;
               // When leaving a sync layout for a non-sync one, followers are told first with
               // SyncPubNonSyncLayoutEvent.
               if (current != null && current.config.dirty) {
                  Log2.tag("XFA:LayoutManager").debug("triggerStartNextLayout: lead going to a non-sync layout, informing followers.");
                  EventBus.getDefault().post(new SyncPubNonSyncLayoutEvent());
               }

               EventBus.getDefault().post(new LayoutStartNextEvent());
            }
         } else if (XmdsConfig.isSyncFollower() && nextIsSync) {
            Log2.tag("XFA:LayoutManager").verbose("triggerStartNextLayout: follower with a sync layout next, do nothing.");
         } else {
            EventBus.getDefault().post(new LayoutStartNextEvent());
         }
      }
   }
}
