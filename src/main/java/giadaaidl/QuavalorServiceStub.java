/*
 * Abstract Binder base for QuavalorService; transactionCode equals IBinder.FIRST_CALL_TRANSACTION.
 */
package giadaaidl;

import android.os.Binder;
import android.os.IBinder;

public abstract class QuavalorServiceStub extends Binder implements QuavalorService {
    public static final int transactionCode = IBinder.FIRST_CALL_TRANSACTION;
}
