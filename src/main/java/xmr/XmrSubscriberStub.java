/*
 * Binder base for the subscriber service; its single call uses the first transaction code.
 */
package xmr;

import android.os.Binder;
import android.os.IBinder;

public abstract class XmrSubscriberStub extends Binder implements XmrSubscriberService {
    public static final int transactionCode = IBinder.FIRST_CALL_TRANSACTION;
}
