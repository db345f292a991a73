package events;

import java.util.ArrayList;

public class LayoutEvent {
	public String type;
	public boolean record;
	public String tag;
	public int priority;
	public int layoutId;
	public int index;
	public String widgetId;
	public String regionId;
	public String mediaId;
	public final ArrayList<String> urls = new ArrayList<>();

	public LayoutEvent(String type, boolean record) {
		this.type = type;
		this.record = record;
	}

	public LayoutEvent(int layoutId) {
		this.layoutId = layoutId;
	}
}
