package app.scheduling;

public final class InputContentEvent {
	public final Object content;
	public final int kind;

	public InputContentEvent(Object content, int kind) {
		this.content = content;
		this.kind = kind;
	}
}
