/*
 * autoDownload shows a cached file at once. Otherwise it shows the default icon and fetches the
 * image on a pool thread into a temporary file, which it then renames to the cache name. Back on
 * the UI thread, the result is shown only if the view's URL is still the one fetched, which
 * matters when a reused view was given another URL in the meantime. Either way, shown sets the
 * bitmap and tells the optional listener.
 */
package com.brivito.bbstory.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivito.bbstory.util.FileUtils;
import com.brivito.bbstory.util.Utility;
import com.mutouren.guaierge.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An ImageView that shows the image of a URL, downloaded once into Utility.PIC_CACHE_DIR.
 */
public class AutoImageView extends ImageView {
	/**
	 * Read by autoDownload when it starts and again when a download finishes, so a result for an
	 * older URL is dropped.
	 */
	private String url;
	private OnImageDownloadedListener onImageDownloadedListener;

	public AutoImageView(Context context) {
		super(context);
	}

	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public OnImageDownloadedListener getOnImageDownloadedListener() {
		return onImageDownloadedListener;
	}

	public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
		onImageDownloadedListener = listener;
	}

	/** Shows the file, or the default icon when it is no image. */
	public void setImageSrc(String localPath) {
		Bitmap bitmap = BitmapFactory.decodeFile(localPath);
		if (bitmap != null)
			setImageBitmap(bitmap);
		else
			setImageResource(R.drawable.icon_category1);
	}

	/** Shows the cached image, or downloads it in the background first. */
	public void autoDownload() {
		final String imageUrl = url;
		final String localPath = Utility.PIC_CACHE_DIR + "/" + FileUtils.getFileName(imageUrl);
		if (FileUtils.isFileExist(localPath)) {
			shown(imageUrl, localPath, true);
			return;
		}
		// The placeholder replaces any older image while the download runs.
		setImageResource(R.drawable.icon_category1);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				File part = null;
				try {
					// createTempFile needs the directory to exist, so it is created first.
					new File(Utility.PIC_CACHE_DIR).mkdirs();
					// A file of its own, as several views may fetch the same image at once.
					part = File.createTempFile("icon", ".part", new File(Utility.PIC_CACHE_DIR));
					InputStream in = new URL(imageUrl).openStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
					out.close();
					in.close();
					// The rename puts the complete file in place in one step, so a reader never
					// finds a half-written cache file under the final name.
					return part.renameTo(new File(localPath));
				} catch (Exception e) {
					// On any failure the partial file is removed and the placeholder stays, with
					// no listener call.
					Utility.printStackTrace(e);
					if (part != null)
						part.delete();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean done) {
				// If setUrl changed the URL while this ran, the older result is neither shown nor
				// reported.
				if (done && imageUrl.equals(url))
					shown(imageUrl, localPath, false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs on the UI thread on both paths, so the listener is called there too.
	 */
	private void shown(String imageUrl, String localPath, boolean isDownloaded) {
		setImageSrc(localPath);
		if (onImageDownloadedListener != null)
			onImageDownloadedListener.OnImageDownloaded(imageUrl, localPath, isDownloaded);
	}
}
