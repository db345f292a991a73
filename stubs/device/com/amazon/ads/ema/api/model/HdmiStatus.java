/*
 * Stand-in for the vendor device-management SDK model class of this name
 * (com.amazon.ads.ema.api.model), which no registry serves. Parcel layout: the response code, then
 * a presence int and the data fields in declaration order; check it against the vendor SDK.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HdmiStatus extends ApiResponse {
    public HdmiData data;

    public HdmiStatus() {
    }

    protected HdmiStatus(Parcel in) {
        super(in);
        if (in.readInt() != 0) {
            this.data = new HdmiData();
            this.data.connected = in.readInt() != 0;
            this.data.audio.muted = in.readInt() != 0;
            this.data.power.displayOn = in.readInt() != 0;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.data != null ? 1 : 0);
        if (this.data != null) {
            out.writeInt(this.data.connected ? 1 : 0);
            out.writeInt(this.data.audio.muted ? 1 : 0);
            out.writeInt(this.data.power.displayOn ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<HdmiStatus> CREATOR = new Parcelable.Creator<HdmiStatus>() {
        public HdmiStatus createFromParcel(Parcel in) {
            return new HdmiStatus(in);
        }

        public HdmiStatus[] newArray(int size) {
            return new HdmiStatus[size];
        }
    };
}
