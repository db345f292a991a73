/*
 * Pairs a trigger code with a source id, both set once through the constructor and public final.
 */
package events;

public class WebHookTriggerActionEvent {
	public final String triggerCode;
	public final int sourceId;

	public WebHookTriggerActionEvent(String triggerCode, int sourceId) {
		this.triggerCode = triggerCode;
		this.sourceId = sourceId;
	}
}
