/*
 * Stand-in for the vendor device-management SDK model class of this name
 * (com.amazon.ads.ema.api.model), which no registry serves. Parcel layout: the response code, then
 * a presence int and the data fields in declaration order; check it against the vendor SDK.
 */
package com.amazon.ads.ema.api.model;

public class HdmiData {
    public boolean connected;
    public Audio audio = new Audio();
    public Power power = new Power();

    public static class Audio {
        public boolean muted;
    }

    public static class Power {
        public boolean displayOn;
    }
}
