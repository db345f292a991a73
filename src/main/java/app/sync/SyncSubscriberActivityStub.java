/*
 * Handles messages delivered by the subscriber service and turns them into player actions.
 * Category H carries a clock offset that replaces the shared timestamp and refreshes the last sync
 * time. Category T logs that sync has gone stale, adding network downtime when it is known. Any
 * other category is parsed as JSON whose type field selects the EventBus event to post. Error
 * messages, unparsable offsets and malformed JSON are logged and dropped.
 */
package app.sync;

import app.format.DurationFormatter;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.reporting.CmsReporter;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONObject;

import events.SyncSubScheduleNormalEvent;
import events.SyncSubLayoutNextEvent;
import events.StartScheduleEvent;
import events.SyncSubWidgetStartEvent;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncMessage;

/**
 * We provide an instance of {@link ISyncSubscriberActivity} to {@link SyncSubscriberService} so that is
 * can invoke a callback {@code onSyncMessage()} when messages are received.
 *
 */
public final class SyncSubscriberActivityStub				extends				Binder
															implements			ISyncSubscriberActivity
{
	/** The enclosing manager. */
	public final SyncManager manager;


	public SyncSubscriberActivityStub(final SyncManager manager)
	{
		super();

		this.manager = manager;

		// Registering under this descriptor lets an in-process service's queryLocalInterface
		// return this object instead of a proxy.
		this.attachInterface(this, "uk.org.galrivio.sync.ISyncSubscriberActivity");
	}

	@Override
	public final IBinder asBinder()
	{
		return this;
	}

	@Override
	public final void onSyncMessage(final SyncMessage msg)
	{
		Log2.tag("XFA:SyncManager").verbose("mSyncActivity: received message: %s", msg);

		if (msg.error) {

			Log2.tag("XFA:SyncManager").error("mSyncActivity: error = %s ", msg.message);
			return;
		}

		if (msg.category.equalsIgnoreCase("H")) {

			final Date current = Xibo.lastActivity;
			Xibo.lastSyncTime = new DateTime();

			try {
				// The text is the offset that SyncPinger sends; for example, "-120" parses to
				// -120. Movement is only logged: with a current value of 500 it is |-120 - 500| =
				// 620.
				final long offsetTicks = Long.parseLong(msg.message);
				final long currentTicks = Xibo.timestamp;
				final long movementTicks = Math.abs((offsetTicks - currentTicks));

				Log2.tag("XFA:SyncManager").debug("mSyncSubscriber: offset: %s, current: %s, movement: %s", offsetTicks, currentTicks, movementTicks);

				// The new offset replaces the old one outright, whatever the size of the movement.
				Xibo.timestamp = offsetTicks;

			} catch (NumberFormatException e) {
				Log2.tag("XFA:SyncManager").error("mSyncSubscriber: receiveMessage: Unexpected data in heartbeat.");
			}
		} else if (msg.category.equalsIgnoreCase("T")) {

			final boolean isInactive = CmsReporter.isSyncOld(manager.context);
			final Period p = new Period(Xibo.getLastSyncTime(), new DateTime());
			if(isInactive) {

				Log2.tag("XFA:SyncManager").error("mSyncSubscriber: Last Sync Message is old [%s]" , DurationFormatter.getInstance().format(p));
			} else {
				final Period offlineBy = CmsReporter.getNetworkInfo();

				Log2.tag("XFA:SyncManager").error("mSyncSubscriber: Last Sync Message is old [%s], but network is down %s" , DurationFormatter.getInstance().format(p) , offlineBy != null ? DurationFormatter.getInstance().format(offlineBy): "");
			}

		} else {

			Log2.tag("SyncMessage").verbose("readAndActionMessage: %s", msg.message);

			try {
				final JSONObject json = new JSONObject(msg.message);

				// An unknown type is only logged; a missing key makes getString or getInt throw
				// JSONException, which is caught below.
				switch (json.getString("type")) {

					// Matches the message SyncManager builds for SyncPubScheduleNormalEvent, which
					// carries no other fields.
					case "NormalSchedule":
						EventBus.getDefault().post(new SyncSubScheduleNormalEvent());
						break;

					case "NextSchedule":
						EventBus.getDefault().post(new SyncSubLayoutNextEvent(json.getInt("scheduleId")));
						break;

					case "StartSchedule":
						EventBus.getDefault().post(new StartScheduleEvent(json.getInt("scheduleId"), json.getLong("tick")));
						break;

					case "StartSequence":
						// All five fields are read before posting, so if any one is missing the
						// whole message is dropped.
						EventBus.getDefault().post(new SyncSubWidgetStartEvent(json.getInt("scheduleId"), json.getInt("sequence"), json.getString("region"), json.getLong("tick"), json.getLong("videoPauseTick")));
						break;

					default:
						Log2.tag("SyncMessage").debug("readAndActionMessage: Unknown Message Received: %s", json.getString("type"));
						break;
				}
			} catch (final Exception e) {
				Log2.tag("SyncMessage").error("readAndActionMessage: Unable to open message: %s / %s", e.getClass().getCanonicalName(), e.getMessage());
			}
		}

	}

	@Override
	public final boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException
	{
		// Codes 1 to 0x00ffffff are user transactions and must carry the matching interface token;
		// enforceInterface throws SecurityException otherwise.
		if (code >= 0x00000001 && code <= 0x00ffffff)
			data.enforceInterface("uk.org.galrivio.sync.ISyncSubscriberActivity");

		switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("uk.org.galrivio.sync.ISyncSubscriberActivity");
				return true;
			}
			case 1: {
				// A zero flag means no message; SyncSubscriberActivityProxy always writes 1.
				final SyncMessage msg = (data.readInt() != 0) ? SyncMessage.CREATOR.createFromParcel(data) : null;
				onSyncMessage(msg);
				reply.writeNoException();
				return true;
			}
		}
		return super.onTransact(code, data, reply, flags);
	}
}
