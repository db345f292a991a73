/*
 * Stand-in for a television's TV input framework service (system service "tv_input", interface
 * android.media.tv.ITvInputManager), which TvInputManager and TvView call: it lists the device's
 * inputs (id and TvInputInfo type, each a passthrough input such as HDMI) and records the inputs
 * that sessions are created for. Tests register it with Robolectric's ServiceManager as the device
 * would have it.
 */
package devicestub;

import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.os.Binder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class TvInputService {
	public final List<TvInputInfo> inputs = new ArrayList<>();
	public final List<String> sessions = new ArrayList<>();
	private final Binder binder = new Binder();

	/** Adds an input of the given TvInputInfo type (TYPE_HDMI...). */
	public TvInputService input(String id, int type) throws Exception {
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		// No constructor runs, so fields besides id and type stay null, unlike framework
		// instances.
		Object info = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), TvInputInfo.class);
		set(info, "mId", id);
		set(info, "mType", type);
		this.inputs.add((TvInputInfo) info);
		return this;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = TvInputInfo.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** The service's interface, answering the calls the framework makes. */
	public ITvInputManager asInterface() {
		return (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(), new Class<?>[] {ITvInputManager.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "asBinder":
					return this.binder;
				case "getTvInputList":
					return new ArrayList<>(this.inputs);
				case "getTvInputInfo":
					for (TvInputInfo info : this.inputs) if (info.getId().equals(args[0])) return info;
					return null;
				case "createSession":
					// Records the id only; the framework would call the client back.
					this.sessions.add((String) args[1]);
					return null;
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				default:
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return Boolean.FALSE;
					if (type == int.class) return Integer.valueOf(0);
					if (type == long.class) return Long.valueOf(0);
					return null;
			}
		});
	}
}
