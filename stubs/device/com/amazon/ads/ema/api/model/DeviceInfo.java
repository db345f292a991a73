/*
 * Stand-in for the vendor device-management SDK model class of this name
 * (com.amazon.ads.ema.api.model), which no registry serves. Parcel layout: the response code, then
 * a presence int and the data fields in declaration order; check it against the vendor SDK.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo extends ApiResponse {
    public Data data;

    public static class Data {
        public String dsn;
    }

    public DeviceInfo() {
    }

    protected DeviceInfo(Parcel in) {
        super(in);
        if (in.readInt() != 0) {
            this.data = new Data();
            this.data.dsn = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.data != null ? 1 : 0);
        if (this.data != null) {
            out.writeString(this.data.dsn);
        }
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
