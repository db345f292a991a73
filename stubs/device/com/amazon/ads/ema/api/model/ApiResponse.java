/*
 * Stand-in for the vendor device-management SDK model class of this name
 * (com.amazon.ads.ema.api.model), which no registry serves. Parcel layout: the response code, then
 * a presence int and the data fields in declaration order; check it against the vendor SDK.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiResponse implements Parcelable {
    public int code;

    public ApiResponse() {
    }

    protected ApiResponse(Parcel in) {
        this.code = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.code);
    }

    public static final Parcelable.Creator<ApiResponse> CREATOR = new Parcelable.Creator<ApiResponse>() {
        public ApiResponse createFromParcel(Parcel in) {
            return new ApiResponse(in);
        }

        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
}
