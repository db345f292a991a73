package xmr;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * uk.org.galrivio.xmr.IXmrSubscriberService: the XMR subscriber service that the player binds, to
 * which it hands its message callback.
 */
public interface XmrSubscriberService extends IInterface {
    /**
     * The service casts the callback to IXmrSubscriberActivity.
     */
    void registerCallback(IInterface callback) throws RemoteException;
}
