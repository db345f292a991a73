/*
 * Abstract Binder base for HisenseInterface, exposing IBinder.FIRST_CALL_TRANSACTION as
 * transactionCode.
 */
package hisenseaidl;

import android.os.Binder;
import android.os.IBinder;

public abstract class HisenseAidlStub extends Binder implements HisenseInterface {
    public static final int transactionCode = IBinder.FIRST_CALL_TRANSACTION;
}
