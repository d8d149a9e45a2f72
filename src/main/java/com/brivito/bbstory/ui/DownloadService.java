/*
 * Intents with action add, cancel or cancelall feed a single worker thread, so downloads run one
 * at a time in the order added. The map and the listener list are static and shared by every
 * caller. Each Download object is written by the worker and read by listeners through messages.
 * Cancelling only sets its status to 3, which the queued task and the read loop check. An entry
 * stays in the map after it ends, and a later add of the same url replaces it.
 */
package com.brivito.bbstory.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.brivito.bbstory.model.Download;
import com.brivito.bbstory.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads songs one after another. Every listener is told with a Message whose arg1 is the
 * event: 3 the url-to-Download map changed (obj: the map), 4 progress, 5 finished, 6 failed,
 * 7 started, 8 cancelled (obj: the Download). A file is written under a temporary name and
 * renamed when complete, so a cancelled or failed download leaves nothing behind.
 */
public class DownloadService extends Service {
	/**
	 * Static, so addListener and removeListener work without a service instance.
	 */
	private static final List<Handler> listeners = new CopyOnWriteArrayList<Handler>();
	private static final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
	/**
	 * A single thread, so a queued download starts only after the previous one has ended.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** The new listener is told the current map at once. */
	public static void addListener(Handler listener) {
		listeners.add(listener);
		tell(listener, 3, downloads);
	}

	public static void removeListener(Handler listener) {
		listeners.remove(listener);
	}

	private static void tell(Handler listener, int event, Object obj) {
		Message msg = listener.obtainMessage();
		msg.arg1 = event;
		msg.obj = obj;
		listener.sendMessage(msg);
	}

	private static void tellAll(int event, Object obj) {
		for (Handler listener : listeners)
			tell(listener, event, obj);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent == null ? "" : intent.getAction();
		if ("add".equals(action)) {
			add(intent.getStringExtra("Url"), intent.getStringExtra("SaveAs"));
		} else if ("cancel".equals(action)) {
			// An unknown url gives null, which cancel ignores.
			cancel(downloads.get(intent.getStringExtra("Url")));
		} else if ("cancelall".equals(action)) {
			for (Download download : downloads.values())
				cancel(download);
		}
		return START_NOT_STICKY;
	}

	private void add(final String url, final String saveAs) {
		Download old = downloads.get(url);
		// A url that is waiting or downloading (status 0 or 1) is not added twice. A done, failed
		// or cancelled one starts over with a fresh Download.
		if (old != null && old.status <= 1)
			return;
		final Download download = new Download();
		download.url = url;
		downloads.put(url, download);
		tellAll(3, downloads);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A download cancelled while queued already has status 3 and is skipped without a
				// started event.
				if (download.status == 0)
					fetch(download, saveAs);
			}
		});
	}

	private void cancel(Download download) {
		// Only waiting or running downloads change, so a finished one sends no cancel event.
		if (download != null && download.status <= 1) {
			download.status = 3;
			tellAll(8, download);
		}
	}

	private void fetch(Download download, String saveAs) {
		download.status = 1;
		tellAll(7, download);
		File part = new File(saveAs + ".part");
		try {
			part.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(download.url).openConnection();
			// A non-200 reply is turned into an exception so it takes the same failure path as a
			// network error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP status " + connection.getResponseCode());
			// This is -1 when the server sends no length.
			download.totalBytes = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			long told = 0;
			// Status is checked before each read, so a cancel stops the loop after at most one
			// more buffer. Progress events are throttled to one per 300 ms; 8192-byte reads every
			// 50 ms give roughly one event per six reads.
			for (int n; download.status == 1 && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				download.downloadBytes += n;
				if (System.currentTimeMillis() - told > 300) {
					told = System.currentTimeMillis();
					tellAll(4, download);
				}
			}
			out.close();
			in.close();
			connection.disconnect();
			// After a cancel during the loop the status is 3, so the file is not renamed and the
			// finally block removes it.
			if (download.status == 1 && part.renameTo(new File(saveAs))) {
				download.status = 2;
				tellAll(5, download);
			}
		} catch (Exception e) {
			Utility.printStackTrace(e);
			// An exception after a cancel sends only the cancel event, with no failure event.
			if (download.status == 1) {
				download.status = 3;
				tellAll(6, download);
			}
		} finally {
			// After a successful rename no .part file remains, so this deletes nothing; otherwise
			// it removes the partial file.
			part.delete();
		}
	}

	@Override
	public void onDestroy() {
		// Drops queued downloads and interrupts the running one.
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
