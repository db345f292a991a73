package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelHelper {
    // A typed object in a reply is a presence int, then the object when that int is not 0
    public static Object readTypedObject(Parcel parcel, Parcelable.Creator creator) {
        // A 0 presence int gives null without calling creator.
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }
}
