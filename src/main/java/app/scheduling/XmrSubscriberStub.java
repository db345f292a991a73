/*
 * Receives XMR messages over Binder and turns each into an event on the default EventBus.
 * onTransact unmarshals a message for transaction code 1 and passes it to readAndActionMessage,
 * which reports error messages, records heartbeats, and otherwise decrypts the payload when
 * needed, parses the JSON, rejects expired messages and dispatches on its action field. Failures
 * while opening or dispatching a message are logged, not thrown, and the reply then reports no
 * exception.
 */
package app.scheduling;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

import app.reporting.BaseConverter;
import app.stat.LogWriter;
import events.LayoutAction;
import events.ClearStatsAndLogsEvent;
import events.CollectNowEvent;
import events.CommandActionEvent;
import events.WidgetDataUpdateEvent;
import events.LicenceCheckEvent;
import events.MemoryCriticalEvent;
import events.PurgeAllEvent;
import events.RevertToScheduleEvent;
import events.ScreenShotRequestEvent;
import events.StatusRequestEvent;
import events.WebHookTriggerActionEvent;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmr.XmrMessage;

import xmr.IXmrSubscriberActivity;

/**
 * A local Binder that registers itself under the subscriber interface descriptor, so a
 * same-process queryLocalInterface returns this object directly.
 */
public final class XmrSubscriberStub extends Binder implements IXmrSubscriberActivity {
    /**
     * Supplies the player whose application context is used for error reports and key lookup.
     */
    public final DisplayManager handler;

    public XmrSubscriberStub(DisplayManager handler) {
        this.handler = handler;
        attachInterface(this, "uk.org.galrivio.xmr.IXmrSubscriberActivity");
    }

    @Override
    public final void readAndActionMessage(XmrMessage xmrMessage) {
        // Error messages carry their text in payload; they are reported at level 1 and not parsed.
        if (xmrMessage.isError) {

            DisplayManager displayManager = handler;
            Context applicationContext = displayManager.player.getApplicationContext();
            LogWriter logWriter = new LogWriter(applicationContext, 1, "mXmrActivity", xmrMessage.payload);
            ErrorReporter2.report(logWriter, true);

            return;
        }

        // Heartbeat messages ("H") only update the shared last-heartbeat time.
        if (xmrMessage.type.equalsIgnoreCase("H")) {
            Xibo.lastHeartbeat = new DateTime();
            return;
        }


        DisplayManager displayManager = handler;
        Context context = displayManager.player.getApplicationContext();
        try {
            Log2.tag("Subscriber").info("readAndActionMessage: received a message");

            String json;

            String payload = xmrMessage.payload;

            // Key "NA" marks an unencrypted payload used as JSON directly; any other key is passed
            // with the payload and the XMR private key from LicenceState to
            // BaseConverter.decryptRc4.
            if (xmrMessage.key.equalsIgnoreCase("NA")) {
                json = payload;
            }


            else {
                String method = xmrMessage.key;
                String seed = xmrMessage.payload;
                java.security.interfaces.RSAPrivateKey key = LicenceState.getXmrPrivateKey(context);
                json = BaseConverter.decryptRc4(seed, method, key);
            }


            JSONObject message = new JSONObject(json);

            // createdDt is parsed with a numeric zone offset; a missing field, bad format or
            // missing ttl throws and lands in the catch below.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

            BaseDateTime created = formatter.parseDateTime(message.getString("createdDt"));



            // Expiry is createdDt plus ttl seconds, as a local date-time compared with the current
            // local time. Example: ttl 60 on a message created at 10:00:00 expires at 10:01:00,
            // after which it throws and nothing is dispatched.
            LocalDateTime expiry = new LocalDateTime(created.getMillis(), created.getChronology()).plusSeconds(message.getInt("ttl"));

            if (expiry.isBefore(new LocalDateTime())) {

                String error = "Message Expired at " + ISODateTimeFormat.dateHourMinuteSecond().print(expiry);

                throw new Exception(error);
            }

            String action = message.getString("action");


            // Action names match case-sensitively; each branch reads only the fields it needs, and
            // a missing field throws before anything is posted.
            if (action.equals("collectNow")) {
                EventBus.getDefault().post(new CollectNowEvent());
            }

            else if (action.equals("dataUpdate")) {
                int widgetId = message.getInt("widgetId");
                WidgetDataUpdateEvent event = new WidgetDataUpdateEvent();
                event.key = widgetId;
                event.force = true;
                EventBus.getDefault().post(event);
            }

            else if (action.equals("criteriaUpdate")) {
                // Each update stores metric, ttl and value in CriteriaManager; a
                // MemoryCriticalEvent is posted once after all are stored, and a bad entry midway
                // leaves earlier ones stored without posting it.
                JSONArray updates = message.getJSONArray("criteriaUpdates");
                for (int i = 0; i < updates.length(); i++) {
                    JSONObject job = updates.getJSONObject(i);
                    CriteriaManager.getInstance().putValue(job.getString("metric"), job.getInt("ttl"), job.getString("value"));
                }
                EventBus.getDefault().post(new MemoryCriticalEvent());
            }

            else if (action.equals("status")) {
                EventBus.getDefault().post(new StatusRequestEvent());
            }

            else if (action.equals("screenShot")) {
                // A screenshot request also triggers a status request, posted in that order.
                EventBus.getDefault().post(new ScreenShotRequestEvent());
                EventBus.getDefault().post(new StatusRequestEvent());
            }

            else if (action.equals("changeLayout")) {
                int layoutId = message.getInt("layoutId");
                int duration = message.getInt("duration");
                boolean downloadRequired = message.getBoolean("downloadRequired");
                String layoutTypeId = message.getString("changeMode");
                // changeMode is passed through as the layout action type.
                EventBus.getDefault().post(new LayoutAction(layoutTypeId, layoutId, duration, downloadRequired));
            }

            else if (action.equals("overlayLayout")) {
                int layoutId = message.getInt("layoutId");
                int duration = message.getInt("duration");
                boolean downloadRequired = message.getBoolean("downloadRequired");
                // Overlays always use the "queue" type and set isOverlay, ignoring any changeMode.
                LayoutAction event2 = new LayoutAction("queue", layoutId, duration, downloadRequired);
                event2.isOverlay = true;
                EventBus.getDefault().post(event2);
            }

            else if (action.equals("revertToSchedule")) {
                EventBus.getDefault().post(new RevertToScheduleEvent());
            }

            else if (action.equals("commandAction")) {
                String commandCode = message.getString("commandCode");
                CommandActionEvent event3 = new CommandActionEvent();
                event3.commandCode = commandCode;
                EventBus.getDefault().post(event3);
            }

            else if (action.equals("clearStatsAndLogs")) {
                EventBus.getDefault().post(new ClearStatsAndLogsEvent());
            }

            else if (action.equals("licenceCheck")) {
                EventBus.getDefault().post(new LicenceCheckEvent());
            }

            else if (action.equals("triggerWebhook")) {
                String triggerCode = message.getString("triggerCode");
                EventBus.getDefault().post(new WebHookTriggerActionEvent(triggerCode, 0));
            }

            else if (action.equals("purgeAll")) {
                EventBus.getDefault().post(new PurgeAllEvent());
            } else {

                // Unknown actions are only logged at debug level; the message is otherwise
                // dropped.
                Log2.tag("Subscriber").debug("readAndActionMessage: Unknown Action Received: %s", action);
            }

            // Runs only after a successful dispatch, and logs the decrypted JSON.
            Log2.tag("Subscriber").debug("readAndActionMessage: Opened: %s", json);

        } catch (Exception e) {

            String exceptionName = e.getClass().getCanonicalName();
            String exceptionMessage = e.getMessage();

            Log2.tag("Subscriber").error("readAndActionMessage: Unable to open message: %s/%s", new Object[]{exceptionName, exceptionMessage});
        }
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Transaction codes 1 to 16777215 must carry this interface's token; enforceInterface
        // throws SecurityException when it doesn't match.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("uk.org.galrivio.xmr.IXmrSubscriberActivity");
        }
        // Answers a descriptor query with the same string attachInterface registered.
        if (code == 1598968902) {
            reply.writeString("uk.org.galrivio.xmr.IXmrSubscriberActivity");
            return true;
        }
        // Only code 1 is handled here; other codes go to Binder's default handling.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        Parcelable.Creator<XmrMessage> creator = XmrMessage.CREATOR;
        // A leading int flags whether a message follows: non-zero unmarshals one through
        // XmrMessage.CREATOR, zero passes null. The message is handled before the reply is
        // written.
        readAndActionMessage(data.readInt() != 0 ? (XmrMessage) creator.createFromParcel(data) : null);
        reply.writeNoException();
        return true;
    }
}
