package com.brivito.bbstory.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brivito.bbstory.music.MediaPlayerEngine;
import com.brivito.bbstory.music.PlayerEngine;

/**
 * Owns the engine that plays, and carries out the actions StoryApplication's front end sends.
 */
public class PlayerService extends Service {
	private StoryApplication app;
	private PlayerEngine engine;

	@Override
	public void onCreate() {
		super.onCreate();
		app = StoryApplication.getInstance();
		engine = new MediaPlayerEngine();
		app.setConcretePlayerEngine(engine);
	}

	@Override
	public void onDestroy() {
		engine.stop();
		app.setConcretePlayerEngine(null);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? "" : intent.getAction();
		// With this engine attached, the front end opens its playlist first when it has none.
		PlayerEngine front = app.getPlayerEngineInterface();
		if ("play".equals(action))
			front.play();
		else if ("next".equals(action))
			front.next();
		else if ("prev".equals(action))
			front.prev();
		else if ("stop".equals(action))
			engine.stop();
		else if ("bind_listener".equals(action))
			engine.setListener(app.getPlayerEngineListener());
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
