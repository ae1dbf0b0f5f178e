package com.brarolio.lagunaifbandoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's host under Robolectric: a new one is a fresh start of the app's process. The launcher
 * intent starts the screen; each service that the app starts is created and handed its intent, as a
 * device would, and AudioCacheService is one instance that is started and bound alike.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class);
	ActivityController<? extends Activity> screen;
	private HttpServer server;

	/**
	 * Reset before anything runs, so this test starts with empty statics like a new process.
	 */
	Host() throws ReflectiveOperationException {
		// the app's statics outlive a test in Robolectric's sandbox: a new process starts without them
		setStatic(LocalBroadcastManager.class, "mInstance");
		setStatic(AudioCacheService.class, "audioCacheMaps");
		setStatic(Audio503800_PlaylistManager.class, "currentPlaylist");
		// AsyncTasks run at once on the calling thread, so their results are in before run
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		cache.create();
		// Binding hands out the same cache instance that receives the starts.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	private static void setStatic(Class<?> c, String name) throws ReflectiveOperationException {
		final Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	Audio503800 launch() throws ReflectiveOperationException {
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		screen = Robolectric.buildActivity(
			Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		run();
		return (Audio503800) screen.get();
	}

	/** Runs the main thread and every service that was started, until nothing is left to do. */
	void run() throws ReflectiveOperationException {
		for (Intent intent = next(); intent != null; intent = next()) {
			// The cache service is one long-lived instance and is never rebuilt here.
			if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
				// Robolectric records a bind among the starts: the screen binds with no action
				if (intent.getAction() != null)
					cache.get().onStartCommand(intent, 0, 1);
				continue;
			}
			final ServiceController<? extends Service> service = Robolectric.buildService(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
			shadowOf(worker(service.get())).idle();
			service.destroy();
		}
	}

	private Intent next() {
		// Idling first lets broadcasts and posted work run, and these may start further services.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	static Looper worker(Service intentService) throws ReflectiveOperationException {
		final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		return (Looper) looper.get(intentService);
	}

	/** The actions of the local broadcasts named, in the order they are sent from now on. */
	List<String> record(String... actions) {
		final List<String> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		return received;
	}

	/** A long press on a row of the screen's list, then a choice of its menu. */
	static void longPress(Audio503800 activity, int row, int choice) {
		final ListView list = activity.findViewById(R.id.tracks);
		// Laid out at 480 by 800 so the rows exist as children; a row past the bottom would have
		// no child to press.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(row));
		// choice is the item's position in the menu dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
	}

	/** Serves a body at a path of a local HTTP server; gives its URL. */
	String serve(String path, String contentType, String body) throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port; the URL reads it back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The length sent is the byte count of the UTF-8 body.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		if (server != null)
			server.stop(0);
	}
}
