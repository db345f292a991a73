/*
 * Stand-in for the vendor device-management SDK model class of this name
 * (com.amazon.ads.ema.api.model), which no registry serves. Parcel layout: the response code, then
 * a presence int and the data fields in declaration order; check it against the vendor SDK.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ScreenshotResult extends ApiResponse {
    public Data data;

    public static class Data {
        public byte[] imageData;
    }

    public ScreenshotResult() {
    }

    protected ScreenshotResult(Parcel in) {
        super(in);
        if (in.readInt() != 0) {
            this.data = new Data();
            this.data.imageData = in.createByteArray();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.data != null ? 1 : 0);
        if (this.data != null) {
            out.writeByteArray(this.data.imageData);
        }
    }

    public static final Parcelable.Creator<ScreenshotResult> CREATOR = new Parcelable.Creator<ScreenshotResult>() {
        public ScreenshotResult createFromParcel(Parcel in) {
            return new ScreenshotResult(in);
        }

        public ScreenshotResult[] newArray(int size) {
            return new ScreenshotResult[size];
        }
    };
}
