package androidx.emoji2.text;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * The scene: the root layout every widget view is added to, with the instance ids of the current
 * (a), next (b) and prior (c) layouts, the overlays (e) and the data connectors (f) on it.
 */
public final class q_2 {
	public int a;
	public int b;
	public int c;
	public final AbsoluteLayout d;
	public final ArrayList<Integer> e = new ArrayList<>();
	public final ArrayList<Integer> f = new ArrayList<>();

	public q_2(AbsoluteLayout root) {
		this.d = root;
	}

	/**
	 * Region stubs are tagged "instanceId_stub" and data connector views "id_dataConnector"; such a
	 * view is an orphan when its id is none of the layouts, overlays or data connectors on the scene.
	 * Widget views carry their region id and are never taken for orphans.
	 */
	public final boolean a(String viewTag) {
		String owner = viewTag.split("_")[0];
		if (viewTag.endsWith("_dataConnector"))
			return !this.f.contains(Integer.valueOf(owner));
		if (!viewTag.endsWith("_stub"))
			return false;
		int id = Integer.parseInt(owner);
		return id != this.a && id != this.b && id != this.c && !this.e.contains(id);
	}
}
