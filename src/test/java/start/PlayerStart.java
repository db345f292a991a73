package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the program, as Android does it: the manifest's Application, then its
 * launcher activity, each activity and service the program starts in turn, its alarms, and a
 * broadcast named on the command line, as `adb shell am broadcast` would deliver it. It creates none
 * of the program's classes itself but through Robolectric's controllers, and calls none of its
 * methods. As a device, it brings a running activity forward rather than building a second one of
 * its class, has the security provider AndroidOpenSSL (the classpath's Conscrypt) and its external
 * storage mounted, and leaves a bind to a service outside the program to Robolectric, as the system
 * answers it. The README's start command runs it; the default test run leaves it out.
 *   -Dstart.seconds=N             how long the main looper runs (default 10)
 *   -Dstart.broadcast=NAME        a receiver class or an action, delivered after the start
 *   -Dstart.extras=key=value,...  the broadcast's string extras
 *   -Dstart.broadcastFirst=true   deliver the broadcast before the launch (a player configured beforehand)
 *   -Dlab.showLog=true            the program's log on the console
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayerStart.HostContext.class)
public class PlayerStart {
	/**
	 * Static because the HostContext shadow has no reference to the test instance; started and
	 * bound services share one instance per class name.
	 */
	private static final Map<String, Service> services = new HashMap<>();
	/**
	 * Concurrent, because bindService can be called from any thread.
	 */
	private static final Map<ServiceConnection, Intent> bound = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * At most one activity per class, as show() keeps it.
	 */
	private final Map<Class<?>, Activity> running = new HashMap<>();
	private Activity top;

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("lab.showLog")) {
			ShadowLog.stream = System.out;
		}
		Application app = RuntimeEnvironment.getApplication();
		// Alarms fire as the looper's clock passes them, rather than only being recorded.
		ShadowAlarmManager.setAutoSchedule(true);
		// the device's storage: 4 GB, 2 GB free (Robolectric's StatFs reports none)
		org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
		// the device's id (the wizard's hardware key)
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// the device's security provider and mounted external storage
		java.security.Security.addProvider(org.conscrypt.Conscrypt.newProvider("AndroidOpenSSL"));
		// Both the primary storage state and each volume's own state are set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (File volume : app.getExternalFilesDirs(null)) {
			ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String broadcast = System.getProperty("start.broadcast", "");
		// -1 never equals a loop step, so a broadcast sent first is not sent again; otherwise step
		// 20 falls 2 s in, at 100 ms per step.
		long broadcastStep = Boolean.getBoolean("start.broadcastFirst") ? -1 : 20;
		if (broadcastStep < 0 && !broadcast.isEmpty()) {
			app.sendBroadcast(broadcast(app, broadcast));
			// Idling lets the receiver run and queue any activity it starts before the launch is
			// chosen.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("broadcast before the start: " + broadcast);
		}
		// an activity the broadcast started is the program's start; the launcher would only bring it forward
		Intent started = shadowOf(app).getNextStartedActivity();
		show(started != null ? started : launch);
		// Ten 100 ms steps per second, so the default 10 s gives 100 steps.
		long steps = Long.getLong("start.seconds", 10) * 10;
		for (long step = 0; step < steps; step++) {
			// Looper time and real time both move 100 ms, so the program's background threads keep
			// pace with its main thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			Intent next;
			// Started services are drained first, each with the step as its startId; later starts
			// reuse the instance already created.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				service(next.getComponent().getClassName(), next).onStartCommand(next, 0, (int) step);
			}
			// Then the activities started in the meantime, including those started by services.
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				show(next);
			}
			if (step == broadcastStep && !broadcast.isEmpty()) {
				app.sendBroadcast(broadcast(app, broadcast));
				System.out.println("broadcast: " + broadcast);
			}
		}
		// top is the activity last shown or brought forward.
		View window = this.top.getWindow().getDecorView();
		System.out.println("text of " + this.top.getClass().getName() + ":");
		print(window);
		// At least 1 × 1, because createBitmap rejects a zero width or height, which a window that
		// was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target", this.top.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}

	private static Service service(String className, Intent intent) throws Exception {
		// Created once per class name: later starts and binds reuse the instance, and onCreate is
		// not called again.
		if (!services.containsKey(className)) {
			Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
			services.put(className, Robolectric.buildService(cls, intent).create().get());
		}
		return services.get(className);
	}

	/**
	 * Binds the program's own services as the system does: created once, onBind with the caller's intent.
	 * A bind that names no service of the program goes to Robolectric, as the system would answer it.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class HostContext extends ShadowContextImpl {
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			// An intent with no component, or one naming another package, is left to Robolectric.
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				return super.bindService(intent, connection, flags);
			}
			// Recorded before the post, so unbindService can find the connection even if it comes
			// before onServiceConnected.
			bound.put(connection, intent);
			// as on a device, the service is created and bound on the main thread, whatever thread asked
			new android.os.Handler(Looper.getMainLooper()).post(() -> {
				try {
					Service service = service(intent.getComponent().getClassName(), intent);
					connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so a failure is rethrown unchecked
					// when the main looper runs it.
					throw new IllegalStateException(e);
				}
			});
			return true;
		}

		/** As on a device, the service's onUnbind comes on the main thread when its last client unbinds. */
		@Implementation
		protected void unbindService(ServiceConnection connection) {
			// null means the connection was never bound here, so Robolectric handles it.
			Intent intent = bound.remove(connection);
			if (intent == null) {
				super.unbindService(connection);
			} else if (bound.values().stream().noneMatch(other -> other.getComponent().equals(intent.getComponent()))) {
				new android.os.Handler(Looper.getMainLooper()).post(() -> services.get(intent.getComponent().getClassName()).onUnbind(intent));
			}
		}
	}

	private void show(Intent intent) throws Exception {
		// An implicit intent, a chooser say, is only logged, never resolved.
		if (intent.getComponent() == null) {
			System.out.println("activity outside the program: " + intent);
			return;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = this.running.get(cls);
		// A finishing or destroyed activity is built anew rather than brought forward.
		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			// as on a device, the running activity is brought forward
			this.top = activity;
			System.out.println("activity brought forward: " + cls.getName());
			return;
		}
		this.top = Robolectric.buildActivity(cls, intent).setup().get();
		this.running.put(cls, this.top);
		System.out.println("activity: " + cls.getName());
	}

	private static Intent broadcast(Application app, String name) {
		Intent intent = new Intent();
		try {
			// A name that loads as a class becomes the component; anything else is treated as an
			// action.
			Class.forName(name);
			intent.setComponent(new ComponentName(app, name));
		} catch (ClassNotFoundException e) {
			intent.setAction(name);
		}
		// Pairs are split on commas and each at its first '=': "a=b=c" gives key a the value
		// "b=c"; a pair without '=' is skipped, and no value can hold a comma.
		for (String pair : System.getProperty("start.extras", "").split(",")) {
			if (pair.contains("=")) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		return intent;
	}

	/** Prints each shown text; a web view shows the text of the page it loaded from the assets. */
	private static void print(View view) throws Exception {
		// An invisible or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView extends ViewGroup, so it must be tested before the ViewGroup branch, which would
		// otherwise walk its children instead.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println("  [page " + url + "]");
			if (url != null && url.startsWith("file:///android_asset/")) {
				try (InputStream in = view.getContext().getAssets().open(url.substring(22))) {
					String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					// Script and style bodies are removed first, then the remaining tags, then
					// runs of whitespace are collapsed.
					String text = html.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
					System.out.println("  " + text);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
