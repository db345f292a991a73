/*
 * Keeps a queue of ads read from an exchange and hands them out to adspace spots. refresh reads
 * the exchange's list on a one-thread executor and adds it to fetchedAds under lock. It then
 * recomputes sov and adDuration over every waiting ad and queues two UnwrapAdsTask runs.
 * getCreative takes a matching ad from activeAds, drops and reports expired ones on the way, and
 * queues the same two unwrap tasks. fetchedAds and activeAds are only touched while holding lock,
 * since the executor thread and outside callers both use them.
 */
package uk.org.galrivio.adspace;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import events.AdspaceExchangeEvent;
import exceptions.NoAdAvailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.AdEntry;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;

import app.scheduling.FileManager;
import uk.org.galrivio.alarms.AdspaceExchangeReceiver;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Fills adspace spots from the ad exchange at the adspaceExchangeUrl setting. Fetched ads wait in
 * fetchedAds, are unwrapped one at a time into activeAds and their creatives are downloaded ahead
 * of play. Status 0 means stopped.
 */
public final class AdspaceExchangeManager
{
    public final Context context;
    /**
     * Guards fetchedAds and activeAds, which change on the executor thread and in callers of
     * getCreative, prefetch and setEnabled.
     */
    public final Object lock = new Object();
    public final ArrayList fetchedAds = new ArrayList();
    public final ArrayList activeAds = new ArrayList();
    /**
     * Starts at time zero, so the first unforced refresh is never held back by the three-minute
     * gap.
     */
    public LocalDateTime lastRefresh = new LocalDateTime(0L);
    public int sov = 0;
    public int adDuration = 0;
    /**
     * Only the value 0 is tested, in refresh, where it stops all fetching.
     */
    public int status = 1;
    // Tasks queued after the manager is stopped are dropped.
    public final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());

    public AdspaceExchangeManager(Context context)
    {
        this.context = context;
        // Registering lets EventBus call onEventAsync on a background thread for each
        // AdspaceExchangeEvent posted.
        EventBus.getDefault().register(this);
        // The daily refresh; AdspaceExchangeReceiver sets each next one.
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000L,
            PendingIntent.getBroadcast(context, AdspaceExchangeReceiver.REQUEST_CODE, new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Each event forces a refresh, skipping the three-minute gap but not the status, setting and
     * URL checks.
     */
    public void onEventAsync(AdspaceExchangeEvent event)
    {
        this.refresh(true);
    }

    /**
     * Disabling drops both queues and zeroes sov; adDuration keeps its value, and enabling changes
     * nothing here.
     */
    public final void setEnabled(boolean enabled)
    {
        if (!enabled)
        {
            synchronized (this.lock)
            {
                this.fetchedAds.clear();
                this.activeAds.clear();
            }
            this.sov = 0;
        }
    }

    // Fetches the exchange's ad list; unless forced, not again within three minutes.
    public final void refresh(boolean force)
    {
        // The empty default sends a missing setting into the isEmpty check below, which ends the
        // refresh.
        final String url = PreferenceManager.getDefaultSharedPreferences(this.context).getString("adspaceExchangeUrl", "");
        // Example: with lastRefresh at 10:00 and an unforced call at 10:02, 10:00 is after 09:59,
        // so the call returns; at 10:04 it goes ahead.
        if (this.status == 0 || !XmdsConfig.isAdspaceEnabled || TextUtils.isEmpty(url)
            || (!force && this.lastRefresh.isAfter(new LocalDateTime().minusMinutes(3))))
        {
            return;
        }
        // Set before the fetch starts, so a failed fetch still counts toward the three-minute gap.
        this.lastRefresh = new LocalDateTime();
        this.executor.execute(() -> {
            try
            {
                // With no wrapper, each ad expires an hour after it is read and keeps only its own
                // impression and error URLs.
                List ads = this.requestFromUrl(url, null);
                int total = 0;
                int longest = 0;
                synchronized (this.lock)
                {
                    // The sums cover every ad still waiting, not just this batch. With 15 s left
                    // over and 30 s and 20 s fetched, sov becomes 65 and adDuration 30.
                    this.fetchedAds.addAll(ads);
                    for (Object ad : this.fetchedAds)
                    {
                        int seconds = AdCreative.parseDurationSeconds(((AdCreative) ad).mediaType);
                        total += seconds;
                        longest = Math.max(longest, seconds);
                    }
                }
                // The share of voice is the seconds per hour the waiting ads fill.
                this.sov = total;
                this.adDuration = longest;
                // The executor has one worker, so these two tasks run after the current one, in
                // the order 0 then 1.
                this.executor.execute(new UnwrapAdsTask(this, 0));
                this.executor.execute(new UnwrapAdsTask(this, 1));
            }
            catch (Exception e)
            {
                // requestFromUrl logs and swallows its own failures, so errors seen here come
                // mostly from the duration loop. Nothing is retried before the next refresh.
                Log2.tag("AdspaceExchangeManager").error("refresh: %s, e = %s", url, e.getMessage());
            }
        });
    }

    // Reads a list of ads from the url; those read through a wrapper also report to its URLs.
    public final List requestFromUrl(String url, AdCreative wrapper)
    {
        ArrayList ads = new ArrayList();
        // An empty url makes the wrapper itself the only result.
        if (TextUtils.isEmpty(url))
        {
            ads.add(wrapper);
            return ads;
        }
        // try-with-resources closes the response and its body on every path.
        try (Response response = LicenceState.httpClient.newCall(new Request.Builder().url(url).build()).execute())
        {
            if (!response.isSuccessful())
            {
                // A non-success status goes to the catch below like any network error, so the
                // caller gets whatever was built so far.
                throw new IOException("Not successful: " + response.code());
            }
            // The type token tells Gson to build AdEntry objects for the list's elements.
            List<AdEntry> entries = new Gson().fromJson(response.body().string(), new AdListTypeToken().getType());
            for (AdEntry entry : entries)
            {
                AdCreative ad = new AdCreative();
                ad.name = entry.id;
                ad.fileNameBase = entry.creativeId;
                ad.idSource = entry.idSource;
                ad.url = entry.url;
                ad.source = entry.source;
                ad.endpoint = entry.type;
                // Fields cross over to different names. type becomes endpoint, which getCreative
                // matches on, and duration becomes mediaType, which refresh parses to seconds.
                ad.mediaType = entry.duration;
                // Ads read through a wrapper take its expiry; top-level ads expire one hour after
                // being read.
                ad.expiryTime = wrapper != null ? wrapper.expiryTime : new LocalDateTime().plusHours(1);
                ad.childAds.addAll(entry.impressionUrls);
                ad.callbackUrls.addAll(entry.errorUrls);
                if (wrapper != null)
                {
                    // The wrapper's URLs are appended after the entry's own, so both sets are
                    // reported for this ad.
                    ad.childAds.addAll(wrapper.childAds);
                    ad.callbackUrls.addAll(wrapper.callbackUrls);
                }
                ads.add(ad);
            }
        }
        catch (Exception e)
        {
            Log2.tag("AdspaceExchangeManager").error("requestFromUrl: %s, e = %s", url, e.getMessage());
            if (wrapper != null)
            {
                // Only a failure under a wrapper is reported, with code 4, on the executor. Ads
                // parsed before the error are still returned.
                this.executor.execute(new AdStatusReportTask(this, wrapper, 4));
            }
        }
        return ads;
    }

    // Downloads the creatives of the unwrapped ads that are not stored yet.
    public final void prefetch()
    {
        // The lock is held across every download call, so getCreative and the other list users
        // wait for the whole loop.
        synchronized (this.lock)
        {
            for (Object ad : this.activeAds)
            {
                ((AdCreative) ad).download(this.context, false);
            }
        }
    }

    // Takes the first unexpired ad of the type (any when null) whose creative is stored, unless
    // undownloaded ones may be taken too, and unwraps the next one.
    public final AdCreative getCreative(String type, int width, int height, boolean undownloaded) throws NoAdAvailableException
    {
        AdCreative found = null;
        synchronized (this.lock)
        {
            // Iterating a copy lets ads be removed from activeAds inside the loop.
            for (Object o : new ArrayList(this.activeAds))
            {
                AdCreative ad = (AdCreative) o;
                // Expired ads are removed and reported with code 0 whatever their type. Because
                // the loop breaks at the first match, only ads ahead of it are cleaned.
                if (ad.expiryTime.isBefore(new LocalDateTime()))
                {
                    this.activeAds.remove(ad);
                    this.executor.execute(new AdStatusReportTask(this, ad, 0));
                }
                else if ((type == null || type.equals(ad.endpoint))
                    && (undownloaded || FileManager.getInstance(this.context).isFileValid(this.context, ad.getFileName())))
                {
                    this.activeAds.remove(ad);
                    found = ad;
                    break;
                }
            }
        }
        // Unwrap tasks are queued even when nothing matched, so a later call may find a fresh ad.
        this.executor.execute(new UnwrapAdsTask(this, 0));
        this.executor.execute(new UnwrapAdsTask(this, 1));
        if (found == null)
        {
            // width and height appear only in this message; they play no part in choosing an ad.
            throw new NoAdAvailableException("No ad available for " + width + "x" + height);
        }
        return found;
    }

    // Sends each error URL with its [ERRORCODE] macro replaced by the code.
    public static void reportError(int code, List urls)
    {
        // Only an IOException is caught per URL, so one failed send is logged and the rest are
        // still sent.
        for (Object url : urls)
        {
            try
            {
                // Example: with code 303, a URL ending err=[ERRORCODE] is sent ending err=303.
                ImpressionSender.sendUrl(((String) url).replace("[ERRORCODE]", "" + code));
            }
            catch (IOException e)
            {
                Log2.tag("AdspaceExchangeManager").error("reportError: %s, e = %s", url, e.getMessage());
            }
        }
    }
}
