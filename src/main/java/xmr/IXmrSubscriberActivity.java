package xmr;

import android.os.IInterface;
import android.os.RemoteException;

import uk.org.galrivio.xmr.XmrMessage;

/**
 * uk.org.galrivio.xmr.IXmrSubscriberActivity: the callback the XMR subscriber service hands each
 * message to (transaction 1).
 */
public interface IXmrSubscriberActivity extends IInterface {
    /**
     * The subscriber calls this for every message, heartbeats and transport errors included.
     */
    void readAndActionMessage(XmrMessage xmrMessage) throws RemoteException;
}
