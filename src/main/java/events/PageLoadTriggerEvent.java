package events;

public class PageLoadTriggerEvent {
	public final String triggerCode;
	public final int sourceId;

	public PageLoadTriggerEvent(String triggerCode, int sourceId) {
		this.triggerCode = triggerCode;
		this.sourceId = sourceId;
	}
}
