/*
 * Carries a schedule id and a tick, both fixed at construction; toJson serialises them as a
 * StartSchedule message, for example {"type":"StartSchedule","scheduleId":7,"tick":500}.
 */
package events;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncPubLayoutStartEvent {
	public final int scheduleId;
	public final long tick;

	public SyncPubLayoutStartEvent(int scheduleId, long tick) {
		this.scheduleId = scheduleId;
		this.tick = tick;
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "StartSchedule");
		json.put("scheduleId", this.scheduleId);
		json.put("tick", this.tick);
		return json.toString();
	}
}
