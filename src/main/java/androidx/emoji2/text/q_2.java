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
	 * A view tag starts with the owner's instance id and "_"; the view is an orphan when that id
	 * is none of the layouts, overlays or data connectors on the scene.
	 */
	public final boolean a(String viewTag) {
		String owner = viewTag.split("_")[0];
		if (owner.equals(String.valueOf(this.a)) || owner.equals(String.valueOf(this.b)) || owner.equals(String.valueOf(this.c)))
			return false;
		for (Integer id : this.e)
			if (owner.equals(String.valueOf(id))) return false;
		for (Integer id : this.f)
			if (owner.equals(String.valueOf(id))) return false;
		return true;
	}
}
