package parcels;

import android.os.Parcel;
import android.os.Parcelable;

import uk.org.galrivio.sync.SyncMessage;

/**
 * Parcelable creator; the id names the type it creates, and 24 (the only one in use) is {@link SyncMessage}.
 */
public final class ParcelCreator implements Parcelable.Creator<SyncMessage> {
    public final int id;

    /**
     * The id is only stored; createFromParcel builds a SyncMessage whatever its value.
     */
    public ParcelCreator(int id) {
        this.id = id;
    }

    @Override
    public final SyncMessage createFromParcel(Parcel in) {
        // Read in the order SyncMessage.writeToParcel writes: error flag, category, message.
        SyncMessage message = new SyncMessage();
        // Any nonzero int counts as an error.
        message.error = in.readInt() != 0;
        message.category = in.readString();
        message.message = in.readString();
        return message;
    }

    @Override
    public final SyncMessage[] newArray(int size) {
        // Slots start null; the caller fills them.
        return new SyncMessage[size];
    }
}
