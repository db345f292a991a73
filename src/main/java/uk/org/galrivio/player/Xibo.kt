/*
 * Initialises crash reporting, logging, the default event bus, an ANR watchdog and a background
 * stats reset when the process starts, and holds process-wide state in companion fields exposed to
 * Java as statics. ACRA is set up in attachBaseContext, which runs before onCreate. onCreate skips
 * the rest of the setup in ACRA's report-sender process. The day-start and last-sync getters
 * compute the start of the current day on first call and cache it.
 */
package uk.org.galrivio.player

import appinfo.BuildConfig
import android.app.Application
import android.content.Context
import app.device.DeviceUtils
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import org.acra.ACRA
import org.acra.data.StringFormat
import org.acra.ktx.initAcra
import de.greenrobot.event.EventBus
import org.joda.time.DateTime
import uk.org.galrivio.log.Log2
import uk.org.galrivio.log.XmdsLogTree

/**
 * The custom Application class of the player.
 */
class Xibo : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // ACRA is initialised here so that crashes during onCreate are also reported.
        initAcra {
            buildConfigClass = BuildConfig::class.java
            reportFormat = StringFormat.KEY_VALUE_LIST
        }
    }

    override fun onCreate() {
        // ACRA's sender process only needs the base Application setup, so the player's logging,
        // event bus and watchdog are not started there.
        if (ACRA.isACRASenderServiceProcess()) {
            super.onCreate()
            return
        }
        Log2.tag(TAG).verbose("onCreate")
        DeviceUtils.init(applicationContext)
        Log2.plant(XmdsLogTree(applicationContext))
        // Installing the default bus must happen before any code calls EventBus.getDefault(), or
        // that call builds a bus without this configuration.
        EventBus.builder().installDefaultEventBus()
        val anr = ANRWatchDog().setANRListener { error: ANRError? ->
            Log2.tag(TAG).error("ANR Watchdog triggered. App is not responding! %s", error)
        }
        anr.start()
        val applicationContext = applicationContext
        // Resetting orphaned stats runs on a named worker thread so onCreate does not block on it.
        Thread({ XmdsStats.resetOrphanedStats(applicationContext) }, "XFA-StatsOrphanReset").start()
        super.onCreate()
    }

    companion object {
        private const val TAG = "Xibo"

        @JvmField
        var lastActivity: Date? = null

        @JvmField
        var enabled = true

        @JvmField
        var lastSyncTime: DateTime? = null

        @JvmField
        var dayStartCache: DateTime? = null

        @JvmField
        var timestamp: Long = 0

        @JvmField
        var lastHeartbeat: DateTime? = DateTime()

        @JvmField
        val counter = AtomicInteger(0)

        // True when markActive() was called within the last five minutes
        @JvmStatic
        val isRecentlyActive: Boolean
            get() {
                // The class lock guards the read of lastActivity.
                synchronized(Xibo::class.java) {
                    val last = lastActivity
                    if (last != null) {
                        val now = Calendar.getInstance()
                        now.time = Date()
                        // Moves the calendar back five minutes, so an activity at 10:03 counts as
                        // recent at 10:07 but not at 10:09.
                        now.add(Calendar.MINUTE, -5)
                        return last.after(now.time)
                    }
                }
                return false
            }

        @JvmStatic
        fun isEnabled(): Boolean {
            synchronized(Xibo::class.java) {
                return enabled
            }
        }

        @JvmStatic
        fun markActive()
        {
            lastActivity = Date()
        }

        @JvmStatic
        fun getDayStart(): DateTime {
            if (dayStartCache == null) {
                val time = DateTime()
                // Sets the millisecond-of-day to 1, for example 14:30 becomes 00:00:00.001 on the
                // same date, and withTimeAtStartOfDay then gives midnight.
                val tzMillis = time.chronology.millisOfDay().set(time.millis, 1)
                dayStartCache = time
                    .withMillis(tzMillis)
                    .withTimeAtStartOfDay()
            }
            return DateTime(dayStartCache)
        }

        @JvmStatic
        fun getLastSyncTime(): DateTime {
            // If no sync time has been stored, it defaults to the start of today, cached the same
            // way as getDayStart.
            if (lastSyncTime == null) {
                val time = DateTime()
                val tzMillis = time.chronology.millisOfDay().set(time.millis, 1)
                lastSyncTime = time
                    .withMillis(tzMillis)
                    .withTimeAtStartOfDay()
            }
            return DateTime(lastSyncTime)
        }
    }
}
