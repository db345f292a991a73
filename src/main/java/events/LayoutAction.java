package events;

import java.util.UUID;

import org.joda.time.LocalDateTime;

/**
 * A CMS request to show a layout out of schedule ("replace" or "queue"), or as an overlay. It
 * stays in the display's override list until it is fulfilled: played for its duration in
 * seconds, or played once when the duration is 0.
 */
public class LayoutAction {
	public final String changeMode;
	public final int layoutId;
	public final int duration;
	public boolean downloadRequired;
	public boolean isOverlay;
	/**
	 * A fresh random UUID for each instance.
	 */
	public final String geoKey = UUID.randomUUID().toString();
	/**
	 * Local time with no zone, so a change of device clock or zone shifts the expiry.
	 */
	public final LocalDateTime createdDate = new LocalDateTime();
	public int playCount;
	public boolean expired;

	public LayoutAction(String changeMode, int layoutId, int duration, boolean downloadRequired) {
		this.changeMode = changeMode;
		this.layoutId = layoutId;
		this.duration = duration;
		this.downloadRequired = downloadRequired;
	}

	public boolean isFulfilled() {
		// A duration of 30 is fulfilled 30 s after createdDate. A duration of 0 or less is
		// fulfilled after one play.
		if (this.duration > 0 ? !this.createdDate.plusSeconds(this.duration).isAfter(new LocalDateTime()) : this.playCount > 0)
			this.expired = true;
		// Once set, expired stays true even if the test would now fail.
		return this.expired;
	}
}
