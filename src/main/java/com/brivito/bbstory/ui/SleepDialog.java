package com.brivito.bbstory.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mutouren.guaierge.R;

/**
 * Lets the listener pick a time after which playback stops; any choice cancels a running timer.
 */
public class SleepDialog {
	/** Minutes of each choice of R.array.sleep_times; 0 only cancels. */
	private static final int[] MINUTES = { 10, 20, 30, 60, 0 };
	private static final Handler timer = new Handler(Looper.getMainLooper());
	private static final Runnable sleep = new Runnable() {
		@Override
		public void run() {
			StoryApplication.getInstance().getPlayerEngineInterface().stop();
		}
	};

	private final Activity activity;

	public SleepDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		new AlertDialog.Builder(activity).setTitle(R.string.sleep_title)
				.setItems(R.array.sleep_times, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						timer.removeCallbacks(sleep);
						if (MINUTES[which] > 0)
							timer.postDelayed(sleep, MINUTES[which] * 60000L);
					}
				}).show();
	}
}
