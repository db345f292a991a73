/*
 * Describes the start of a widget sequence in one region by schedule id, sequence number, region,
 * start tick and video pause tick, all fixed at construction; toJson turns these into a
 * StartSequence message.
 */
package events;

import org.json.JSONException;
import org.json.JSONObject;

public class StartNextEvent {
	public final int scheduleId;
	public final int sequence;
	public final String region;
	public final long tick;
	public final long videoPauseTick;

	public StartNextEvent(int scheduleId, int sequence, String region, long tick, long videoPauseTick) {
		this.scheduleId = scheduleId;
		this.sequence = sequence;
		this.region = region;
		this.tick = tick;
		this.videoPauseTick = videoPauseTick;
	}

	/**
	 * Each field goes in under its own name beside type "StartSequence"; for example, schedule 4,
	 * sequence 2, region "r1", tick 1000 and pause tick 0 give
	 * {"type":"StartSequence","scheduleId":4,"sequence":2,"region":"r1","tick":1000,"videoPauseTick":0},
	 * though the key order may differ.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "StartSequence");
		json.put("scheduleId", this.scheduleId);
		json.put("sequence", this.sequence);
		json.put("region", this.region);
		json.put("tick", this.tick);
		json.put("videoPauseTick", this.videoPauseTick);
		return json.toString();
	}
}
