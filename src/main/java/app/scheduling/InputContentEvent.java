package app.scheduling;

import app.input.ContentInfo;

public final class InputContentEvent {
	public final Object content;
	public final int kind;

	/**
	 * content must be a ContentInfo by the time process runs.
	 */
	public InputContentEvent(Object content, int kind) {
		this.content = content;
		this.kind = kind;
	}

	/**
	 * Asks for read access to the committed content before it is used.
	 */
	public final void process() {
		((ContentInfo) this.content).requestPermission2();
	}
}
