package app.sync;

import app.format.DurationFormatter;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import app.stat.LogWriter;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONException;
import org.json.JSONObject;

import events.StartNextEvent;
import events.SyncConfigureEvent;
import events.SyncPubLayoutStartEvent;
import events.SyncPubScheduleNextEvent;
import events.SyncPubScheduleNormalEvent;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.sync.SyncSubscriberService;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

// ------------------------------------------------------------------------------------------------
public final class SyncManager
{
	// ------------------------------------------------------------------------------------------------

	/** Connection to the {@link ISyncSubscriberService} when following. */
	public final SyncServiceConnection subscriberConnection = new SyncServiceConnection(this, 0);

	/** The Activity that's bound to when following. */
	public final SyncSubscriberActivityStub subscriberActivity = new SyncSubscriberActivityStub(this);

	/** Connection to the {@link ISyncPublisherService} when leading. */
	public final SyncServiceConnection publisherConnection = new SyncServiceConnection(this, 1);

	/** The Activity that's bound to when leading. */
	public final SyncPublisherActivityStub publisherActivity = new SyncPublisherActivityStub();

	/** Needed to bind the services {@link ISyncPublisherService} or {@link ISyncSubscriberService}. */
	public final Context context;

	/** {@link ISyncPublisherService} interface provided when leading. */
	public ISyncPublisherService publisher = null;

	/** Is this leading or following? */
	public boolean publishing = false;
	/**
	 * Set by SyncServiceConnection on connect. Cleared on failure, on disconnect, or after a
	 * successful unbind.
	 */
	public boolean subscribing = false;


	// ------------------------------------------------------------------------------------------------

	public SyncManager(final Context context)
	{
		super();

		this.context = context;
	}


	// ------------------------------------------------------------------------------------------------

	/**
	 * Closes the {@link ISyncPublisherService} service if it is open.
	 */
	public final void stopPublishing()
	{
		Log2.tag("XFA:SyncManager").verbose("stopPub");

		if (publishing) {
			try {
				// This must run while publishing is still true, because the handler sends nothing
				// otherwise. It gives followers a NormalSchedule message before the connection
				// closes.
				onEventBackgroundThread(new SyncPubScheduleNormalEvent());
			} catch (Exception e) {
				Log2.tag("XFA:SyncManager").error("stopPub: e = %s", e.getMessage());
			}

			try {
				context.unbindService(publisherConnection);
				// Cleared only if unbinding succeeds. If unbindService throws, publishing stays
				// true.
				publishing = false;
			} catch (final Exception e) {
				Log2.tag("XFA:SyncManager").error("stopPub: e = %s", e.getMessage());
			}
		}
		// Dropped in every case. Later sends are also guarded by publishing.
		publisher = null;

		// Stopping publishing always stops subscribing too, so a restart or a role change tears
		// down both.
		stopSubscribing();
	}

	/**
	 * Closes the {@link ISyncSubscriberService} service if it is open.
	 */
	public final void stopSubscribing()
	{
		Log2.tag("XFA:SyncManager").verbose("stopSub");

		if (subscribing) {
			try {
				context.unbindService(subscriberConnection);
				subscribing = false;
			} catch (final Exception e) {
				Log2.tag("XFA:SyncManager").error("stopSub: e = %s", e.getMessage());
			}
		}
	}

	/**
	 * Stops both roles; called when the display manager shuts down.
	 */
	public final void stop()
	{
		stopPublishing();
	}


	// ------------------------------------------------------------------------------------------------

	/**
	 * Notifies us that the Sync config may have changed, stop or start any Sync processes.
	 */
	@SuppressWarnings("unused")
	public void onEventAsync(final SyncConfigureEvent e)
	{
		Log2.tag("XFA:SyncManager").verbose("SyncConfigureEvent");

		if (e.restartNecessary) {
			// if restart is necessary, just stop everything.
			Log2.tag("XFA:SyncManager").verbose("SyncConfigureEvent: restart necessary");
			stopPublishing();
		}

		// things shouldn't be stopped, so set them up again
		if (XmdsConfig.isSyncLeader()) {

			Log2.tag("XFA:SyncManager").verbose("SyncConfigureEvent: we are publishing.");

			// If the ping succeeds, nothing is rebound. A RemoteException falls through to a fresh
			// bind.
			if (publishing) {
				try {
					publisher.sendMessage("", "PING");   // send a ping just to check we have a publisher
					return;
				} catch (RemoteException e1) {
					Log2.tag("XFA:SyncManager").error("SyncConfigureEvent:  Cannot send message: %s", e1.getMessage());
				}
			}

			// let's propagate the attempt
			final Intent pubIntent = new Intent(context, SyncPublisherService.class);
			pubIntent.putExtra("SYNC_PUB_PORT", XmdsConfig.syncPublisherPort);
			// BIND_AUTO_CREATE starts the service if needed. SyncServiceConnection completes setup
			// once it connects.
			context.bindService(pubIntent, publisherConnection, Context.BIND_AUTO_CREATE);
		}
		else if (XmdsConfig.isSyncFollower()) {

			Log2.tag("XFA:SyncManager").verbose("SyncConfigureEvent: we are following on %s", XmdsConfig.syncGroup);

			final Period p = new Period(Xibo.getLastSyncTime(), new DateTime());
			Log2.tag("XFA:SyncManager").debug("SyncSubscribeEvent: Last Sync Message is from %s ago." ,  DurationFormatter.getInstance().format(p));

			// resubscribe when the last sync message is older than the allowed window
			final DateTime lastSync = Xibo.getLastSyncTime();
			final boolean isInactive = lastSync.plusMinutes(15).getMillis() < System.currentTimeMillis();

			// A successful stopSubscribing clears subscribing, so the check below binds a new
			// connection.
			if (isInactive) {

				stopSubscribing();
			}

			// let's propagate the attempt
			if (!subscribing) {

				final Intent subIntent = new Intent(context, SyncSubscriberService.class);
				// The follower connects to the host named by syncGroup, on the same port the
				// leader publishes on.
				subIntent.putExtra("SYNC_ADDRESS", "tcp://" + XmdsConfig.syncGroup);
				subIntent.putExtra("SYNC_PORT", XmdsConfig.syncPublisherPort);
				context.bindService(subIntent, subscriberConnection, Context.BIND_AUTO_CREATE);
			}

		} else {
			// When neither leader nor follower, stopPublishing stops both roles.
			stopPublishing();
		}
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Notifies us that the next schedule message should be sent.
	 */
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(final SyncPubScheduleNextEvent e)
	{
		// Sends only when configured as leader and connected. Otherwise the event is dropped
		// without a log entry.
		final Context ctx = context;
		// Publish a sync message if we are leading.
		if (XmdsConfig.isSyncLeader() && publishing) {

			try {

				// Category "M" marks schedule messages. The subscriber parses any category other
				// than "H" or "T" as JSON.
				publisher.sendMessage("M", e.toJson());

		} catch (final JSONException je) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubScheduleNext: Message format incorrect: " + je.getMessage()), true);

			} catch (final RemoteException pe) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubScheduleNext: Cannot send message: " + pe.getMessage()), true);
			}
		}
	}


	// ------------------------------------------------------------------------------------------------

	/**
	 * Notifies us that the normal (default) schedule message should be sent.
	 */
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(final SyncPubScheduleNormalEvent e)
	{
		final Context ctx = context;
		// Publish a sync message if we are leading.
		if (XmdsConfig.isSyncLeader() && publishing) {

			try {
				// we publish the normal schedule
				final JSONObject sjson = new JSONObject();
				// "NormalSchedule" matches the case the subscriber turns into a LayoutSyncEvent.
				sjson.put("type", "NormalSchedule");
				publisher.sendMessage("M", sjson.toString());

			} catch (final JSONException je) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubScheduleNormal: Message format incorrect: " + je.getMessage()), true);

			} catch (final RemoteException pe) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubScheduleNormal: Cannot send message: " + pe.getMessage()), true);
			}
		}
	}


	// ------------------------------------------------------------------------------------------------

	/**
	 * Notifies us that the starting widget message should be sent.
	 */
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(final StartNextEvent e)
	{
		final Context ctx = context;
		if (XmdsConfig.isSyncLeader() && publishing) {

			try {
				publisher.sendMessage("M", e.toJson());

			} catch (final JSONException je) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubWidgetStart: Message format incorrect: " + je.getMessage()), true);

			} catch (final RemoteException pe) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubWidgetStart: Cannot send message: " + pe.getMessage()), true);
			}
		}
	}


	// ------------------------------------------------------------------------------------------------


	/**
	 * Notifies us that the starting layout message should be sent.
	 */
	@SuppressWarnings("unused")
	public void onEventAsync(final SyncPubLayoutStartEvent e)
	{
		final Context ctx = context;
		if (XmdsConfig.isSyncLeader() && publishing) {

			try {
				// Send a layout start message
				publisher.sendMessage("M", e.toJson());

			} catch (final JSONException je) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubLayoutStart: Message format incorrect: " + je.getMessage()), true);

			} catch (final RemoteException pe) {

				ErrorReporter2.dispatchLog(new LogWriter(ctx, "XFA:SyncManager", "SyncPubLayoutStart: Cannot send message: " + pe.getMessage()), true);
			}
		}
	}
}
