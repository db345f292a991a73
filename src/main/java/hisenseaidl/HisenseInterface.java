package hisenseaidl;

import android.os.IInterface;

/**
 * The app's side of the vendor's com.android.server.hisense.IHisenseAidlInterface AIDL interface.
 */
public interface HisenseInterface extends IInterface {
}
