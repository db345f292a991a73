package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.emoji2.text.r_2;
import androidx.emoji2.text.s_2;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.sender.LegacySenderService;

import analytics.QueueTracker;
import app.device.DeviceUtils;
import app.geo.GeofenceChecker;
import app.input.Dispatcher;
import loader.MediaLoader;
import media.MediaCallback;
import media.MediaState;
import media.TrackController;
import media.TrackEvent;
import media.TrackSource;
import playback.PlaybackEvent;
import playlist.PlaylistEntry;
import playlist.PlaylistListener;
import render.PlayerHost;
import render.PlayerState;
import app.reporting.BaseConverter;
import reports.CoreConfig;
import app.util.ContentSyncer;
import app.stat.LogWriter;
import app.support.SupportUtils;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;
import vendor.PpdsDevice;

/**
 * kind selects the job, and target, argument and extra are cast differently in each case. Callers
 * must pass the types that case expects, or a ClassCastException follows. Any unknown kind runs
 * case 6.
 */
public final class BackgroundRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public BackgroundRunnable(final Object target, final int kind, final Object argument, Object extra) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                LoadingActivity loadingActivity = (LoadingActivity) target;
                int flags = LoadingActivity.NO_FLAG;
                AtomicInteger throttle = (AtomicInteger) argument;
                // The counter is shared across repeated runs, and each run records one attempt.
                throttle.getAndIncrement();
                Log2.tag("LoadingActivity").verbose("onStart: attempt to get serial number, %s", throttle.get());
                String serial = DeviceUtils.getController(loadingActivity.getApplicationContext()).getDeviceId();
                // Once a serial is found, it is saved as the hardware key, the executor is shut
                // down and ExpiryTask type 2 is posted on the Handler held in extra.
                if (!Strings.isNullOrEmpty(serial)) {
                    XmdsConfig.saveHardwareKey(loadingActivity.getApplicationContext(), serial);
                    loadingActivity.executor.shutdown();
                    ((Handler) this.extra).post(new ExpiryTask(loadingActivity, 2));
                }
                // From the sixth attempt on, the installation id is saved as the hardware key
                // instead of a device serial.
                if (throttle.get() > 5) {
                    Log2.tag("LoadingActivity").error("onStart: unable to get serial number, using a random one");
                    ErrorReporter2.dispatchLog(new LogWriter(loadingActivity.getApplicationContext(),
                            "Other", "both", null, "Device serial number not available, using a random one"), true);
                    XmdsConfig.saveHardwareKey(loadingActivity.getApplicationContext(), BaseConverter.getInstallationId(loadingActivity.getApplicationContext()));
                    loadingActivity.executor.shutdown();
                    ((Handler) this.extra).post(new ExpiryTask(loadingActivity, 2));
                }
                break;
            }

            case 1: {
                androidx.emoji2.text.l_2 emoji = (androidx.emoji2.text.l_2) target;
                GeofenceChecker fetcher = (GeofenceChecker) argument;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;

                // getClass() here only forces a NullPointerException when target is null. The same
                // applies to the later getClass() calls.
                emoji.getClass();
                try {
                    s_2 config = SupportUtils.createEmojiConfig(emoji.a);
                    // A null config becomes an exception, so it takes the same failure path as any
                    // other error.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    r_2 loadConfig = (r_2) config.a;
                    synchronized (loadConfig.d) {
                        loadConfig.f = executor;
                    }
                    config.a.a(new androidx.emoji2.text.k_2(fetcher, executor));
                } catch (Throwable t) {
                    // On any Throwable, Errors included, the fetcher is notified and the executor
                    // is shut down.
                    fetcher.onFailure(t);
                    executor.shutdown();
                }
                break;
            }

            case 2: {
                Dispatcher dispatcher = ((MediaCallback) target).dispatcher;
                String format = (String) argument;

                MediaState ads = (MediaState) dispatcher.value;
                ads.format = format;
                TrackSource config = (TrackSource) this.extra;
                TrackEvent event = config.createEvent();
                TrackController adtag = ads.controller;
                // A null event leaves the table and the changed flag untouched, but refresh still
                // runs.
                if (event != null) {
                    // Entries are keyed by config id, so a later event with the same id replaces
                    // the earlier one.
                    adtag.registry.table.entries.put(Integer.valueOf(config.getId()), event);
                    adtag.changed = true;
                }
                adtag.refresh();
                break;
            }

            case 3: {
                PlaybackEvent playback = (PlaybackEvent) target;
                int prefetch = playback.index;
                PlaylistListener state = (PlaylistListener) argument;
                MediaLoader playlist = (MediaLoader) this.extra;
                state.onLoaded(prefetch, playback.source, playlist);
                break;
            }

            case 4: {
                PpdsDevice file = (PpdsDevice) target;
                File receiver = (File) argument;
                File body = (File) this.extra;

                Context context = file.context;
                try {
                    // This copies receiver into body and overwrites body's contents. If the copy
                    // fails, no broadcast is sent.
                    Files.asByteSource(receiver).copyTo(Files.asByteSink(body));
                    Log2.tag("Ppds").debug("installApk: APK copied to %s", body.getAbsolutePath());
                    String packageName = LicenceState.getPackageName(context);
                    Intent broadcast = new Intent();
                    broadcast.setAction("php.intent.action.UPDATE_APK");
                    broadcast.putExtra("filePath", body.getAbsolutePath());
                    broadcast.putExtra("packageName", packageName);
                    broadcast.putExtra("activityName", "uk.org.galrivio.player.Player");
                    broadcast.putExtra("isAllowDowngrade", true);
                    broadcast.putExtra("keep", false);
                    // The extra flag is added only on API level 26 and above.
                    if (Build.VERSION.SDK_INT >= 26) {
                        broadcast.addFlags(16777216);
                    }
                    context.sendBroadcast(broadcast);
                    Log2.tag("Ppds").debug("installApk: Broadcast sent, package name: %s", packageName);
                } catch (Exception e) {
                    // Failures in the copy or the broadcast are only logged, at debug level.
                    Log2.tag("Ppds").debug("installApk: %s", e.getMessage());
                }
                break;
            }

            case 5: {
                LegacySenderService service = (LegacySenderService) target;
                Intent intent = (Intent) this.extra;

                int flags = LegacySenderService.c;
                ContentSyncer syncer = new ContentSyncer(service, (CoreConfig) argument);
                Bundle extras = intent.getExtras();
                // An Intent without extras gets an empty Bundle, so sendReports never receives
                // null.
                if (extras == null) {
                    extras = new Bundle();
                }
                syncer.sendReports(extras);
                service.stopSelf();
                break;
            }

            default:
            // default falls into case 6, so an unknown kind is handled as case 6.
            case 6: {
                PlayerHost visuals = (PlayerHost) target;
                visuals.getClass();
                ImmutableList<PlaylistEntry> fragment = ((ImmutableList.Builder) argument).build();

                PlayerState downstream = visuals.collector.player;
                downstream.getClass();
                QueueTracker ssai = visuals.collector.queueTracker;
                ssai.getClass();
                ssai.entries = ImmutableList.copyOf(fragment);
                // The first and selected entries change only for a non-empty list. An empty list
                // keeps the previous ones.
                if (!fragment.isEmpty()) {
                    ssai.firstEntry = fragment.get(0);
                    PlaylistEntry replacementManifest = (PlaylistEntry) this.extra;
                    replacementManifest.getClass();
                    ssai.selectedEntry = replacementManifest;
                }
                // currentEntry is computed only when unset, so an existing one survives list
                // updates.
                if (ssai.currentEntry == null) {
                    ssai.currentEntry = QueueTracker.findCurrentEntry(downstream, ssai.entries, ssai.firstEntry, ssai.state);
                }
                ssai.update(downstream.getSnapshot());
                break;
            }
        }
    }
}
