package com.brivito.bbstory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.brivito.bbstory.model.CategoryEntity;
import com.brivito.bbstory.model.MediaEntity;

import com.brivito.bbstory.ui.MainTabs;
import com.brivito.bbstory.ui.StoryApplication;
import com.brivito.bbstory.ui.Welcome;
import com.brivito.bbstory.util.Utility;
import com.mutouren.guaierge.R;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Android does on a device: the story server stand-in running on this
 * machine, the app pointed at it, launching, delivering started services, letting the main
 * looper run. Every MediaPlayer data source plays for a minute.
 */
public class Host {
	private static String server;
	public final StoryApplication app = StoryApplication.getInstance();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	public Host() throws Exception {
		this(server());
	}

	/** Points the app at the story server at hostAndPort. */
	public Host(String hostAndPort) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		delete(new File(Utility.APP_DIR));
		pointAt(hostAndPort);
	}

	/** Starts the stand-in from stubs/ once, on a free port; answers its host:port. */
	public static synchronized String server() throws Exception {
		if (server == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Process process = new ProcessBuilder("python3", "stubs/story_server.py", String.valueOf(port)).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			for (int i = 0;; i++) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					if (i > 200)
						throw e;
					Thread.sleep(50);
				}
			}
			server = "127.0.0.1:" + port;
		}
		return server;
	}

	public void pointAt(String hostAndPort) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HttpServerHost", hostAndPort + "/babyServer")
				.putString("MediaServerHost", hostAndPort).commit();
	}

	public MainTabs launch() {
		Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		return Robolectric.buildActivity(MainTabs.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
	}

	/** Taps the categories of path in the category tab; answers the song list of the last. */
	public ListView openSongs(MainTabs tabs, String... path) throws InterruptedException {
		GridView grid = (GridView) tabs.getCurrentActivity().findViewById(R.id.gridView1);
		ListView list = (ListView) tabs.getCurrentActivity().findViewById(R.id.listView1);
		for (String title : path) {
			waitFor(title, () -> grid.getAdapter() != null && titles(grid).contains(title));
			tap(grid, title);
		}
		waitFor("songs", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps the item of view titled title. */
	public static void tap(AdapterView<?> view, String title) {
		int pos = titles(view).indexOf(title);
		view.performItemClick(null, pos, pos);
	}

	/** Runs the main looper, then hands every intent sent with startService to its service, creating it first. */
	@SuppressWarnings("unchecked")
	public void deliverServices() throws Exception {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until done holds. */
	public void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (done.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The titles an adapter view lists, in its order, headers left out. */
	public static List<String> titles(AdapterView<?> view) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof CategoryEntity)
				titles.add(((CategoryEntity) item).title);
			else if (item instanceof MediaEntity)
				titles.add(((MediaEntity) item).title);
			else if (item instanceof String)
				titles.add((String) item);
		}
		return titles;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
