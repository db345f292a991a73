/*
 * Links SyncManager to either the subscriber or the publisher service, chosen by mode: 0 handles
 * the subscriber, and every other value the publisher. On connect it turns the binder into a
 * service interface, using the local object when it is in-process and wrapping it in a proxy
 * otherwise. It then records the state on the manager and hands over the manager's callback stub.
 * On disconnect it clears that state, unbinds, and posts a SyncConfigureEvent so that
 * SyncManager's handler can bind again.
 */
package app.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import de.greenrobot.event.EventBus;

import events.SyncConfigureEvent;

import uk.org.galrivio.log.Log2;

/**
 * Our connections to the {@link SyncSubscriberService} (mode 0) or {@link SyncPublisherService} (any other mode) classes.
 *
 */
public final class SyncServiceConnection		implements			ServiceConnection
{
	/**
	 * SyncManager creates one connection with 0 (subscriber) and one with 1 (publisher).
	 */
	public final int mode;
	public final SyncManager manager;


	public SyncServiceConnection(
			final SyncManager manager,
			final int mode
	)
	{
		this.mode = mode;

		this.manager = manager;
	}

	@Override
	public final void onServiceConnected(
			final ComponentName name,
			final IBinder service)
	{
		switch(mode) {
			default: {
				Log2.tag("XFA:SyncManager").verbose("mSyncPublisher: onServiceConnected: ServiceConnection has connected");

				ISyncPublisherService rv = null;
				if (service != null) {
					// Returns the service object itself when it lives in this process under this
					// descriptor; across processes it is null, so the proxy is used instead.
					final IInterface iInterface = service.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherService");
					if (iInterface != null && iInterface instanceof ISyncPublisherService) {
						rv = (ISyncPublisherService) iInterface;
					} else {
						final PublisherServiceProxy proxy = new PublisherServiceProxy();
						rv = proxy;
						proxy.remote = service;
					}
				}
				manager.publisher = rv;
				// Set before the callback is registered; a failed registration below resets it so
				// that SyncManager's send handlers skip publishing.
				manager.publishing = true;

				try {
					manager.publisher.setPublisherActivity(manager.publisherActivity);
				} catch (RemoteException e) {
					Log2.tag("XFA:SyncManager").error("mSyncPublisher: onServiceConnected: Remote exception providing Activity Interface");
					manager.publishing = false;
				} catch (NullPointerException e) {
					// Reached when the binder was null, which leaves publisher null.
					Log2.tag("XFA:SyncManager").error("mSyncPublisher: onServiceConnected: NPE providing Activity Interface");
					manager.publishing = false;
				}
			} break;

			case 0: {
				manager.subscribing = true;

				ISyncSubscriberService rv = null;
				if (service != null) {
					final IInterface iInterface = service.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberService");
					if (iInterface != null && iInterface instanceof ISyncSubscriberService) {
						rv = (ISyncSubscriberService) iInterface;
					} else {
						final SyncSubscriberServiceProxy proxy = new SyncSubscriberServiceProxy();
						rv = proxy;
						proxy.remote = service;
					}
				}
				try {
					rv.setSubscriberActivity(manager.subscriberActivity);
				} catch (RemoteException e) {
					Log2.tag("XFA:SyncManager").error("mSyncSubscriber: onServiceConnected: Remote exception providing Activity Interface");
					manager.subscribing = false;
				}
			} break;
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name)
	{
		switch(mode) {
			default: {
				Log2.tag("XFA:SyncManager").verbose("mSyncPublisher: onServiceConnected: ServiceConnection has disconnected");
				manager.publisher = null;
				manager.publishing = false;

				// Drops the dead binding before the posted event makes SyncManager bind again.
				manager.context.unbindService(manager.publisherConnection);

				EventBus.getDefault().post(new SyncConfigureEvent());

			} break;

			case 0: {
				Log2.tag("XFA:SyncManager").debug("mSyncSubscriber: onServiceDisconnected: ServiceConnection has disconnected.");

				manager.subscribing = false;

				manager.context.unbindService(manager.subscriberConnection);

				EventBus.getDefault().post(new SyncConfigureEvent());
			} break;
		}
	}
}
