/*
 * Carries a category and a message text, plus a success or error flag, as a Parcelable.
 * writeToParcel writes the flag as an int, then the category, then the message. CREATOR is the
 * reading side, so it has to read the fields in that same order.
 */
package uk.org.galrivio.sync;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelCreator;

public class SyncMessage implements Parcelable {
    public static final Parcelable.Creator<SyncMessage> CREATOR = new ParcelCreator(24);

    public String category;
    public String message;
    /**
     * Defaults to false, so a message counts as a success unless this is set.
     */
    public boolean error = false;

    public SyncMessage() {
    }

    public SyncMessage(String category, String message) {
        this.category = category;
        this.message = message;
    }

    public SyncMessage(int unused) {
    }

    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        // For example, an error with category net and message timeout gives "[ERROR]net/timeout",
        // with no space after the tag.
        String result = this.error ? "[ERROR]" : "[SUCCESS]";
        return result + this.category + "/" + this.message;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        int error = this.error ? 1 : 0; // Converts true/false to 1/0.
        dest.writeInt(error);
        dest.writeString(this.category);
        dest.writeString(this.message);
    }
}
