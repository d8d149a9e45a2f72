/*
 * Static helpers shared across the app: storage paths under external storage, two boolean settings
 * read from the default shared preferences (both false when unset), toasts and dialogs. One static
 * ProgressDialog is kept, and showWaitDialog dismisses any earlier one before showing a new one,
 * so at most one wait dialog from here is up. cancelWaitDialog dismisses it and clears the field,
 * and does nothing when none is held.
 */
package com.brivito.bbstory.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Utility {
	/** Where downloaded songs are kept. */
	public static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/guaierge/";
	/** Where category icons are cached. */
	public static final String PIC_CACHE_DIR = APP_DIR + "piccache";
	public static boolean debug = false;

	/**
	 * The dialog showWaitDialog last opened, or null after cancelWaitDialog; being static, every
	 * caller shares it.
	 */
	private static ProgressDialog waitDialog;

	public static void println(String msg) {
		if (debug)
			System.out.println(msg);
	}

	public static void printStackTrace(Exception e) {
		e.printStackTrace();
	}

	public static boolean getEnableOffLine(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EnableOffLine", false);
	}

	public static boolean getAutoPlay(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AutoPlay", false);
	}

	public static void showToast(Context context, String msg, int length) {
		Toast.makeText(context, msg, length).show();
	}

	public static void showToast(Context context, int resId, int length) {
		Toast.makeText(context, resId, length).show();
	}

	/** Shows a wait dialog; cancelling it cancels the task. */
	public static void showWaitDialog(Context context, int msgResId, final AsyncTask<?, ?, ?> task) {
		// Dismisses an earlier dialog first, so replacing the field never loses track of one still
		// showing.
		cancelWaitDialog();
		waitDialog = new ProgressDialog(context);
		waitDialog.setMessage(context.getString(msgResId));
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) also interrupts the task's thread if it is running.
				task.cancel(true);
			}
		});
		waitDialog.show();
	}

	public static void cancelWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	public static void showMessageDialog(Context context, String msg) {
		// A null listener on OK just lets the button dismiss the dialog.
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showQuestionDialog(Context context, String msg, OnClickListener ok, OnClickListener cancel) {
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, cancel).show();
	}
}
