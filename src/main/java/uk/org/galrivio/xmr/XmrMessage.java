package uk.org.galrivio.xmr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message of the CMS push channel: a heartbeat (type "H"), an action (key and payload, see
 * XmrSubscriberStub) or a transport error (isError, payload holds the reason).
 */
public final class XmrMessage implements Parcelable {
    public final boolean isError;
    public final String type;
    public final String key;
    public final String payload;

    public XmrMessage(boolean isError, String type, String key, String payload) {
        this.isError = isError;
        this.type = type;
        this.key = key;
        this.payload = payload;
    }

    public static final Parcelable.Creator<XmrMessage> CREATOR = new Parcelable.Creator<XmrMessage>() {
        @Override
        public XmrMessage createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them (error flag as int, then
            // type, key, payload), so both must change together.
            return new XmrMessage(in.readInt() != 0, in.readString(), in.readString(), in.readString());
        }

        @Override
        public XmrMessage[] newArray(int size) {
            return new XmrMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The boolean goes as 1 or 0 and is read back with != 0 in CREATOR.
        out.writeInt(this.isError ? 1 : 0);
        out.writeString(this.type);
        out.writeString(this.key);
        out.writeString(this.payload);
    }
}
