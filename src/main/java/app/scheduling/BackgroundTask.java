/*
 * Runs one of several display-manager jobs on a background thread, chosen by the kind value given
 * at construction. Kind 0 starts location tracking on the manager's GeoManager, kind 1 posts
 * memory and status events, kind 2 stops the XMR service and web server, kind 3 clears the
 * action-in-progress flag, and any other kind re-assesses the schedule. The schedule pass loads
 * the schedule through a fresh ScheduleManager and compares the result with the lists the player
 * already holds. It then posts change and alert events on the default EventBus, runs due commands
 * and books the next assessment with AlarmManager.
 */
package app.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import org.joda.time.LocalDateTime;

import command.ShellProcess;
import de.greenrobot.event.EventBus;
import errors.InvalidScheduleException;
import events.ScheduleDefaultChangeNotifyEvent;
import events.MemoryCriticalEvent;
import events.LayoutAction;
import events.ScheduleAlertEvent;
import events.ScheduleChangeNotifyEvent;
import events.ScheduleDataConnectorUpdateEvent;
import events.ActionTriggersEvent;
import events.StatusUpdateEvent;
import app.stat.LogWriter;
import app.command.TimedEntry;
import app.device.DeviceUtils;

import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run(); 0 to 3 pick fixed jobs and every other value, negatives included,
     * runs the schedule assessment.
     */
    public final int kind;
    /**
     * Every job reads or writes fields of this manager directly, so its changes are seen by the
     * manager itself.
     */
    public final DisplayManager owner;

    public BackgroundTask(DisplayManager displayManager, int kind) {
        this.kind = kind;
        this.owner = displayManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DisplayManager manager = this.owner;
                // Location tracking is started only while the manager is running; a stopped
                // manager leaves the providers untouched.
                if (!manager.running) {
                    return;
                }
                GeoManager provider = manager.locationTracker;
                // Resets the static flag shared by all GeoManager instances before any provider is
                // registered.
                GeoManager.hasLocation = false;
                Context context = provider.context;
                // A missing location feature only logs a warning; registration below is still
                // attempted.
                if (!context.getPackageManager().hasSystemFeature("android.hardware.location")) {
                    Log2.tag("XFA:GeoManager").warn("Location Feature not enabled on this device - we will try but may not succeed.");
                }
                provider.locationManager = (LocationManager) context.getSystemService("location");
                // On legacy devices a provider counts as enabled if it merely appears in
                // getAllProviders; otherwise each provider's enabled state is asked for directly.
                if (DeviceUtils.usesLegacyProviders()) {
                    provider.passiveEnabled = false;
                    provider.networkEnabled = false;
                    provider.gpsEnabled = false;
                    for (String str : provider.locationManager.getAllProviders()) {
                        if (str.equals("passive")) {
                            provider.passiveEnabled = true;
                        } else if (str.equals("network")) {
                            provider.networkEnabled = true;
                        } else if (str.equals("gps")) {
                            provider.gpsEnabled = true;
                        }
                    }
                } else {
                    provider.passiveEnabled = provider.locationManager.isProviderEnabled("passive");
                    provider.networkEnabled = provider.locationManager.isProviderEnabled("network");
                    provider.gpsEnabled = provider.locationManager.isProviderEnabled("gps");
                }
                // Passive updates are requested only when passive is enabled and neither network
                // nor gps is; if either of those is enabled, this branch logs the warning and
                // those providers are registered below instead.
                if (provider.networkEnabled || provider.gpsEnabled || !provider.passiveEnabled) {
                    Log2.tag("XFA:GeoManager").warn("Passive provider not enabled on this device.");
                } else {
                    try {
                        // Each provider reports to the GeoManager listener with a minimum interval
                        // of 2000 ms and minimum distance of 45 m; a SecurityException is only
                        // logged, so the remaining providers still get registered.
                        provider.locationManager.requestLocationUpdates("passive", 2000L, 45.0f, provider);
                    } catch (SecurityException unused) {
                        Log2.tag("XFA:GeoManager").error("Security exception with passive provider");
                    }
                }
                if (provider.networkEnabled) {
                    try {
                        provider.locationManager.requestLocationUpdates("network", 2000L, 45.0f, provider);
                    } catch (SecurityException unused2) {
                        Log2.tag("XFA:GeoManager").error("Security exception with network provider");
                    }
                } else {
                    Log2.tag("XFA:GeoManager").warn("Network provider not enabled on this device.");
                }
                if (provider.gpsEnabled) {
                    try {
                        provider.locationManager.requestLocationUpdates("gps", 2000L, 45.0f, provider);
                    } catch (SecurityException unused3) {
                        Log2.tag("XFA:GeoManager").error("Security exception with gps provider");
                    }
                } else {
                    Log2.tag("XFA:GeoManager").warn("GPS provider not enabled on this device.");
                }
                try {
                    // Feeds the last known fix through the normal update path so a position exists
                    // before the first provider callback; any exception here is only logged and
                    // does not undo the registrations above.
                    provider.onLocationChanged(provider.findLastKnownLocation());
                } catch (Exception e) {
                    Log2.tag("XFA:GeoManager").error("start: exception getting initial location. e = %s", e.getMessage());
                }
                return;
            }
            case 1:
                // Both events are posted only while the manager is running, so a run after
                // shutdown posts nothing.
                if (this.owner.running) {
                    EventBus.getDefault().post(new MemoryCriticalEvent());
                    EventBus.getDefault().post(new StatusUpdateEvent());
                }
                return;
            case 2: {
                DisplayManager manager = this.owner;
                manager.stopXmrService();
                // The web server reference is nulled after stopping, so a second run of this job
                // skips it.
                if (manager.webServer != null) {
                    manager.webServer.stop();
                    manager.webServer = null;
                }
                return;
            }
            case 3:
                this.owner.actionInProgress = false;
                return;
            default: {
                DisplayManager manager = this.owner;
                Log2.tag("XFA:DisplayManager").debug("updateSchedule: updating");
                Context applicationContext = manager.player.getApplicationContext();
                // A fresh ScheduleManager is built on every pass; the lists read below from the
                // layout controller and the manager are what its result is compared against.
                ScheduleManager builder = new ScheduleManager(applicationContext, manager.adspaceExchangeManager, manager.statManager, manager.defaultLayout);
                LayoutController state = manager.layoutManager;
                ArrayList currentItems = state.schedule;
                ArrayList lastItems = manager.scheduledLayouts;
                ArrayList scheduleItems;
                // syncSchedule is read under the controller's lock, while schedule and
                // scheduledLayouts are read without it; each is the list reference, not a copy.
                synchronized (state.lock) {
                    scheduleItems = state.syncSchedule;
                }
                ArrayList staleItems = manager.layoutActions;
                WidgetHitTester widgetHitTester = manager.layoutManager.currentLayout;
                // The id of the layout now showing, or 0 when none is, is handed to the builder as
                // currentLayoutId.
                int maxPriority = widgetHitTester == null ? 0 : widgetHitTester.layoutId;
                LocalDateTime now = new LocalDateTime();
                builder.currentLayoutId = maxPriority;
                boolean filesReady = false;
                boolean retrySoon = false;
                // A failure up to and including the required file check counts as files ready.
                boolean checkingFiles = false;
                LocalDateTime nextRun;
                try {
                    ArrayList layouts = new ArrayList<>();
                    ArrayList overlays = new ArrayList<>();
                    ArrayList actions = new ArrayList<>();
                    checkingFiles = true;
                    boolean changed;
                    // Licence mode 3 skips loading entirely and takes the else branch, which shows
                    // only the splash item.
                    if (LicenceState.getLicenceMode(builder.context.getApplicationContext()) != 3) {
                        try {
                            builder.loadFromFile();
                        } catch (InvalidScheduleException unused4) {
                            // When the file schedule is invalid, the builder reuses the
                            // controller's current schedule plus the manager's scheduled layouts,
                            // so a bad file does not empty the schedule while those lists hold
                            // items.
                            builder.scheduleItems.addAll(currentItems);
                            builder.scheduleItems.addAll(lastItems);
                            Log2.tag("XFA:ScheduleManager").warn("Reused the existing schedule of %s items after invalid schedule exception", builder.scheduleItems.size());
                        }
                        ActionTriggersEvent triggers = new ActionTriggersEvent();
                        triggers.actions = builder.actions;
                        EventBus.getDefault().post(triggers);
                        EventBus.getDefault().post(new ScheduleDataConnectorUpdateEvent(builder.dataConnectors));
                        // Expired actions are removed in place from the manager's own
                        // layoutActions list, and the rest are added to the builder as layouts.
                        if (staleItems.size() > 0) {
                            Iterator<LayoutAction> it2 = ((ArrayList<LayoutAction>) staleItems).iterator();
                            while (it2.hasNext()) {
                                LayoutAction staleItem = it2.next();
                                if (staleItem.expired) {
                                    it2.remove();
                                }
                            }
                            builder.addLayouts(staleItems);
                        }
                        filesReady = true;
                        // Files are checked in order; the first invalid one marks files as not
                        // ready and stops the scan, and an empty list leaves them ready.
                        if (builder.globalDependants.size() > 0) {
                            Iterator files = builder.globalDependants.iterator();
                            while (files.hasNext()) {
                                String file = (String) files.next();
                                if (!FileManager.getInstance(builder.context.getApplicationContext())
                                        .isFileValid(builder.context.getApplicationContext(), file)) {
                                    filesReady = false;
                                    break;
                                }
                            }
                        }
                        checkingFiles = false;
                        changed = false;
                        // Any current item with priority 0 forces a change notification even if
                        // the new lists match.
                        for (Object item : currentItems) {
                            if (((ScheduleItem) item).priority == 0) {
                                changed = true;
                                break;
                            }
                        }
                        // With no schedule items the splash item is shown and nextRun stays null,
                        // which later becomes now plus 5 minutes.
                        if (builder.scheduleItems.size() == 0) {
                            layouts.add(ScheduleItem.forSplash());
                            changed = true;
                            retrySoon = false;
                            nextRun = null;
                        } else {
                            // nextRun starts as the value latestValidTo returns for all schedule
                            // items and is capped further down.
                            ArrayList current = builder.resolveActiveSchedules();
                            nextRun = ScheduleManager.latestValidTo(builder.scheduleItems);
                            ScheduleItem selected = null;
                            // The first active item marked as default wins, else the splash item;
                            // a ScheduleDefaultChangeNotifyEvent is posted only when it differs by
                            // equals from the builder's current default.
                            for (Object item : current) {
                                ScheduleItem candidate = (ScheduleItem) item;
                                if (candidate.isDefault) {
                                    selected = candidate;
                                    break;
                                }
                            }
                            if (selected == null) {
                                selected = ScheduleItem.forSplash();
                            }
                            if (builder.defaultItem == null || !builder.defaultItem.equals(selected)) {
                                builder.defaultItem = selected;
                                EventBus bus = EventBus.getDefault();
                                ScheduleDefaultChangeNotifyEvent changedEvent = new ScheduleDefaultChangeNotifyEvent();
                                changedEvent.defaultLayout = builder.defaultItem;
                                bus.post(changedEvent);
                            }
                            ScheduleItem adspaceItem;
                            // The exchange is switched on and asked for a spot only when adspace
                            // is enabled in config and an exchange exists; otherwise it is
                            // switched off if present and no spot is offered.
                            if (XmdsConfig.isAdspaceEnabled && builder.adspaceExchange != null) {
                                builder.adspaceExchange.setEnabled(true);
                                adspaceItem = builder.resolveAdspaceSpot();
                            } else {
                                if (builder.adspaceExchange != null) {
                                    builder.adspaceExchange.setEnabled(false);
                                }
                                adspaceItem = null;
                            }
                            overlays = ScheduleManager.selectOverlays(current);
                            retrySoon = false;
                            // Any overlay with a timeout asks for a recheck in 10 seconds.
                            if (overlays.size() > 0) {
                                for (Object item : overlays) {
                                    if (((ScheduleItem) item).hasTimeout) {
                                        retrySoon = true;
                                        break;
                                    }
                                }
                            }
                            layouts = new ArrayList<>();
                            // Active items with a timeout that don't use the cache replace normal
                            // resolution entirely and force the 10-second recheck; only when there
                            // are none are normal and interrupt layouts resolved from the
                            // cycle-grouped items plus the adspace spot.
                            for (Object item : current) {
                                ScheduleItem scheduleItem = (ScheduleItem) item;
                                if (scheduleItem.hasTimeout && !scheduleItem.useCache) {
                                    layouts.add(scheduleItem);
                                }
                            }
                            if (layouts.size() <= 0) {
                                layouts = builder.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(current), adspaceItem);
                            } else {
                                retrySoon = true;
                            }
                            // Sync events are picked only when this display is a sync leader or
                            // follower; otherwise the empty list stays.
                            actions = XmdsConfig.isSyncLeader() || XmdsConfig.isSyncFollower() ? ScheduleManager.selectSyncEvents(current) : actions;
                        }
                        // Each new list is compared by equals: layouts with the controller's
                        // schedule, overlays with the manager's scheduledLayouts, and sync events
                        // with the syncSchedule snapshot.
                        if (!changed && !layouts.equals(currentItems)) {
                            changed = true;
                        }
                        if (!changed && !overlays.equals(lastItems)) {
                            changed = true;
                        }
                        if (!changed && !actions.equals(scheduleItems)) {
                            changed = true;
                        }
                    } else {
                        layouts.add(ScheduleItem.forSplash());
                        changed = true;
                        filesReady = true;
                        retrySoon = false;
                        nextRun = null;
                    }
                    // Only a changed result posts ScheduleChangeNotifyEvent, carrying all three
                    // lists.
                    if (changed) {
                        Log2.tag("XFA:ScheduleManager").debug("assessSchedule: Schedules are different - will post ScheduleChangeNotifyEvent");
                        EventBus bus = EventBus.getDefault();
                        ScheduleChangeNotifyEvent notifyEvent = new ScheduleChangeNotifyEvent();
                        notifyEvent.schedule = layouts;
                        notifyEvent.overlays = overlays;
                        notifyEvent.syncSchedule = actions;
                        bus.post(notifyEvent);
                    }
                    // Caps the wait: with now at 12:00, a null nextRun or one at 12:40 becomes
                    // 12:05, while 12:10 is kept.
                    if (nextRun == null || nextRun.isAfter(now.plusMinutes(15))) {
                        nextRun = now.plusMinutes(5);
                    }
                    // Commands already run are skipped, as are those more than 1 minute overdue;
                    // one due before now plus 10 seconds runs and is marked run, and a later one
                    // pulls nextRun earlier, so a command at 12:03 moves nextRun from 12:05 to
                    // 12:03.
                    Iterator it6 = builder.commands.iterator();
                    while (it6.hasNext()) {
                        TimedEntry entry = (TimedEntry) it6.next();
                        if (entry.enabled) {
                            continue;
                        }
                        if (entry.timestamp.isBefore(now.minusMinutes(1))) {
                            continue;
                        }
                        if (entry.timestamp.isBefore(now.plusSeconds(10))) {
                            try {
                                Context commandContext = builder.context.getApplicationContext();
                                // An unknown command code raises NoSuchElementException, which is
                                // reported through ErrorReporter2 and leaves the entry not marked
                                // as run.
                                Command command = XmdsConfig.findCommand(entry.label);
                                ErrorReporter2.execute(new ShellProcess(commandContext, 1, command));
                                entry.enabled = true;
                                // The label joined with the timestamp is recorded in the static
                                // commandsRun collection shared across ScheduleManager instances.
                                ScheduleManager.commandsRun.add(entry.label + entry.timestamp);
                            } catch (NoSuchElementException e4) {
                                Context reportContext = builder.context.getApplicationContext();
                                String message = "Unable to run command with code: " + entry.label + ". " + e4.getMessage();
                                ErrorReporter2.report(new LogWriter(reportContext, 1, "ScheduleManager - assessSchedule", message), true);
                            }
                        } else if (entry.timestamp.isBefore(nextRun)) {
                            nextRun = entry.timestamp;
                        }
                    }
                } catch (Exception e3) {
                    if (checkingFiles) {
                        filesReady = true;
                    }
                    Log2.tag("XFA:ScheduleManager").warn("assessSchedule: unexpected error, will try again, e = %s", e3.getMessage());
                    // Any exception books a recheck 10 seconds after the time of failure.
                    nextRun = new LocalDateTime().plusSeconds(10);
                }
                // A pending timeout overrides nextRun with 10 seconds from now; otherwise a
                // nextRun already in the past, such as a valid-to time that has passed, is pushed
                // to now plus 5 minutes.
                if (retrySoon) {
                    nextRun = new LocalDateTime().plusSeconds(10);
                } else if (nextRun.isBefore(now)) {
                    nextRun = now.plusMinutes(5);
                }
                Log2.tag("XFA:ScheduleManager").debug("assessSchedule: next run date is %s", nextRun.toString(builder.dateFormatter));
                Context alarmContext = builder.context.getApplicationContext();
                int alarmId = ScheduleChangeReceiver.REQUEST_CODE;
                // Setting an alarm with an equal PendingIntent replaces any earlier one, so only
                // one assessment alarm stays pending.
                PendingIntent broadcast = PendingIntent.getBroadcast(alarmContext, 0, new Intent(alarmContext, ScheduleChangeReceiver.class), 201326592);
                AlarmManager alarmManager = (AlarmManager) alarmContext.getSystemService("alarm");
                // On Android 12 and later without permission for exact alarms an inexact alarm is
                // set, so the next assessment may fire late; otherwise an exact alarm that also
                // fires while idle is used.
                if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(0, nextRun.toDateTime().getMillis(), broadcast);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(0, nextRun.toDateTime().getMillis(), broadcast);
                }
                EventBus bus = EventBus.getDefault();
                ScheduleAlertEvent assessedEvent = new ScheduleAlertEvent();
                assessedEvent.alerts = builder.scheduleItems;
                // The alert event carries all schedule items, a flag that is true when a required
                // file was invalid, and the booked next check time.
                assessedEvent.flag = !filesReady;
                assessedEvent.nextCheck = nextRun;
                bus.post(assessedEvent);
                // Clears the manager's updating flag once the alarm is set and the alert is
                // posted.
                manager.scheduleUpdating = false;
                return;
            }
        }
    }
}
