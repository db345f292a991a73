/*
 * Stand-in for the vendor device-management SDK model class of this name
 * (com.amazon.ads.ema.api.model), which no registry serves. Parcel layout: the response code, then
 * a presence int and the data fields in declaration order; check it against the vendor SDK.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkStatus extends ApiResponse {
    public Data data;

    public static class Data {
        public Wifi wifi;
    }

    public static class Wifi {
        public String ipAddress;
        public String macAddress;
    }

    public NetworkStatus() {
    }

    protected NetworkStatus(Parcel in) {
        super(in);
        if (in.readInt() != 0) {
            this.data = new Data();
            this.data.wifi = new Wifi();
            this.data.wifi.ipAddress = in.readString();
            this.data.wifi.macAddress = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.data != null ? 1 : 0);
        if (this.data != null) {
            out.writeString(this.data.wifi.ipAddress);
            out.writeString(this.data.wifi.macAddress);
        }
    }

    public static final Parcelable.Creator<NetworkStatus> CREATOR = new Parcelable.Creator<NetworkStatus>() {
        public NetworkStatus createFromParcel(Parcel in) {
            return new NetworkStatus(in);
        }

        public NetworkStatus[] newArray(int size) {
            return new NetworkStatus[size];
        }
    };
}
