/*
 * Carries one final schedule id, which toJson writes out as a NextSchedule message, for example
 * {"type":"NextSchedule","scheduleId":3}.
 */
package events;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncPubScheduleNextEvent {
	public final int scheduleId;

	public SyncPubScheduleNextEvent(int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "NextSchedule");
		json.put("scheduleId", this.scheduleId);
		return json.toString();
	}
}
