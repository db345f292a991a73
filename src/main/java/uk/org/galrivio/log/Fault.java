/*
 * Represents one reported fault, with a code, a reason, the time it was created, an optional
 * expiry and the schedule, layout and widget it concerns. The SerializedName fields give it a
 * fixed JSON shape, so FaultManager can store faults with Gson and read them back. getKey
 * identifies the fault within FaultManager's map, and isExpired decides when it is dropped.
 */
package uk.org.galrivio.log;

import com.google.common.base.Strings;

import org.joda.time.LocalDateTime;

import com.google.gson.annotations.SerializedName;

public class Fault {
    @SerializedName("code")
    private int code;
    @SerializedName("date")
    private LocalDateTime date = new LocalDateTime();
    @SerializedName("expires")
    private LocalDateTime expires;
    @SerializedName("key")
    private String key;
    @SerializedName("layoutId")
    private int layoutId;
    @SerializedName("mediaId")
    private int mediaId;
    @SerializedName("reason")
    private String reason;
    @SerializedName("regionId")
    private int regionId;
    @SerializedName("scheduleId")
    private int scheduleId;
    @SerializedName("widgetId")
    private int widgetId;

    public Fault(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Without an explicit key the code becomes the key, for example code 1000 gives "1000", so
     * faults with the same code and no key replace each other in the map.
     */
    public final String getKey() {
        if (Strings.isNullOrEmpty(this.key)) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.code);
            sb.append("");
            return sb.toString();
        }
        return this.key;
    }

    public final String getReason() {
        return this.reason;
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    /**
     * A fault with no expiry never expires; otherwise it expires once the current local time is
     * past the expiry.
     */
    public final boolean isExpired() {
        LocalDateTime expires = this.expires;
        return expires != null && expires.isBefore(new LocalDateTime());
    }

    /**
     * FaultManager.load calls this to turn a stored code of 0 into 1.
     */
    public final void clearCode() {
        this.code = 1;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void setUnknownReason() {
        this.reason = "Unknown fault";
    }

    public Fault(int code, String reason, LocalDateTime expires) {
        this.code = code;
        this.reason = reason;
        this.expires = expires;
    }

    /**
     * Region and media ids are always zero for faults built this way.
     */
    public Fault(int code, String reason, LocalDateTime expires, int scheduleId, int layoutId, int widgetId) {
        this.code = code;
        this.reason = reason;
        this.expires = expires;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.regionId = 0;
        this.mediaId = 0;
        this.widgetId = widgetId;
    }
}
