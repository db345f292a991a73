package giadaaidl;

import android.os.IInterface;

/**
 * The app's side of the vendor's com.quavalor.shadow.IQuavalorService AIDL interface.
 */
public interface QuavalorService extends IInterface {
}
