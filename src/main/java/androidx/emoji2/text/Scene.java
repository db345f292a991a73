package androidx.emoji2.text;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * The scene: the root layout every widget view is added to, with the instance ids of the current,
 * next and prior layouts, the overlays and the data connectors on it.
 */
public final class Scene {
	public int currentInstanceId;
	public int nextInstanceId;
	public int priorInstanceId;
	public final AbsoluteLayout root;
	public final ArrayList<Integer> overlayInstanceIds = new ArrayList<>();
	public final ArrayList<Integer> dataConnectorIds = new ArrayList<>();

	public Scene(AbsoluteLayout root) {
		this.root = root;
	}

	/**
	 * Region stubs are tagged "instanceId_stub" and data connector views "id_dataConnector"; such a
	 * view is an orphan when its id is none of the layouts, overlays or data connectors on the scene.
	 * Widget views carry their region id and are never taken for orphans.
	 */
	public final boolean isOrphan(String viewTag) {
		// The text before the first underscore, e.g. "12_stub" gives "12". A tag with no
		// underscore yields the whole tag.
		String owner = viewTag.split("_")[0];
		// Checked before the stub suffix. A prefix that is not a number throws
		// NumberFormatException.
		if (viewTag.endsWith("_dataConnector"))
			return !this.dataConnectorIds.contains(Integer.valueOf(owner));
		if (!viewTag.endsWith("_stub"))
			return false;
		// Throws NumberFormatException when the stub prefix is not a number.
		int id = Integer.parseInt(owner);
		// Unset instance ids stay 0, so "0_stub" never counts as an orphan.
		return id != this.currentInstanceId && id != this.nextInstanceId && id != this.priorInstanceId && !this.overlayInstanceIds.contains(id);
	}
}
