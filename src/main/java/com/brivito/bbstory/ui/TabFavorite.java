/*
 * Shows the user's favorite media as a list and lets each row be unfavorited, downloaded,
 * cancelled or played. onCreate registers the downloadListener Handler with DownloadService, and
 * the service's messages keep the downloadList map and the rows' progress bars current. onResume
 * reads the media server host before bindData, because getView and the button listener both
 * rewrite row URLs with it and use the result as the key into downloadList. Row buttons send "add"
 * or "cancel" intents to DownloadService. Tapping a row builds a Playlist from the adapter's items
 * and switches the parent MainTabs to the playing tab.
 */
package com.brivito.bbstory.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivito.bbstory.model.Download;
import com.brivito.bbstory.model.MediaEntity;
import com.brivito.bbstory.model.Playlist;
import com.brivito.bbstory.util.FileUtils;
import com.brivito.bbstory.util.StringUtils;
import com.brivito.bbstory.util.Utility;
import com.mutouren.efpjlh.qy.Zhlc;
import com.mutouren.guaierge.R;
import com.qq.e.ads.WindUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabFavorite extends Activity implements View.OnClickListener {
	private ListView list;
	private TextView labTitle;
	private TextView labNothing;
	private Button btnBack;

	private StoryApplication app;
	private Map<String, Download> downloadList = new HashMap<String, Download>();
	/**
	 * Registered in onCreate and removed in onDestroy; msg.arg1 selects the kind of update, and
	 * msg.obj is cast to whatever type that case expects.
	 */
	private Handler downloadListener = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 3:
				// Replaces the whole map rather than merging, so rows are refreshed from the
				// service's latest snapshot.
				downloadList = (Map<String, Download>) msg.obj;
				Utility.println("downloadList changed, size:"
						+ downloadList.size());
				// The adapter stays null until bindData first finds a non-empty favorites list, so
				// every refresh checks for it.
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				break;
			case 4:
				Download info = (Download) msg.obj;
				// 只有当前显示的项进度有变化的才需要刷新
				ProgressBar bar = (ProgressBar) list.findViewWithTag(info.url);
				if (bar != null && bar.getVisibility() == View.VISIBLE) {
					bar.setMax(info.totalBytes);
					bar.setProgress(info.downloadBytes);
				}
				break;
			case 5:
				app.updateDownloadCount();
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				break;
			case 6:
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}
			case 8:
				if (list.getAdapter() != null) {
					((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				break;
			case 7:
				// The flag limits this to one cancel-all and one dialog per activity instance once
				// the day's count reaches FreeDownloadOnDay.
				if (!hadAlertDownloadMaxLimit
						&& app.getDownloadCount() >= StoryApplication.FreeDownloadOnDay) {
					Utility.println("cancel all Download");
					Intent intent = new Intent(TabFavorite.this,
							DownloadService.class);
					intent.setAction("cancelall");
					startService(intent);
					hadAlertDownloadMaxLimit = true;
					Utility.showMessageDialog(
							TabFavorite.this,
							getString(R.string.alert_download_restricted,
									StoryApplication.FreeDownloadOnDay));
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Shows the list when favorites exist and the empty-state label otherwise. Only the first
	 * non-empty call creates the adapter; later calls just notify the existing adapter, which
	 * keeps the list object it was built with.
	 */
	private void bindData() {
		List<MediaEntity> favMedias = app.getFavorites();
		if (favMedias != null && favMedias.size() > 0) {
			if (list.getAdapter() == null) {
				MediaAdapter adapter = new MediaAdapter(favMedias);
				list.setAdapter(adapter);
			} else {
				((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
			}

			list.setVisibility(View.VISIBLE);
			labNothing.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.GONE);
			labNothing.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 列表项适配器
	 */
	protected class MediaAdapter extends BaseAdapter {
		/**
		 * Shadows the activity's ListView field of the same name; inside the adapter, list means
		 * the favorites data.
		 */
		private List<MediaEntity> list;
		private LayoutInflater inflater;
		private int currentPosition = 0;// 当前操作的位置

		public MediaAdapter(List<MediaEntity> list) {
			inflater = getLayoutInflater();
			this.list = list;
		}

		/**
		 * Shared by all four row buttons; each button's tag is the row's MediaEntity, set in
		 * getView.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MediaEntity item = (MediaEntity) v.getTag();
				String url = item.url;
				// Applies the same host rewrite as getView, so the URL used here matches the
				// downloadList keys and the progress-bar tags.
				if (item.url.toLowerCase().indexOf("http://audio.host.example") >= 0) {
					url = item.url.replace("audio.host.example", mediaServer);
				}

				switch (v.getId()) {
				case R.id.btnLove:
					// bindData afterwards refreshes the rows, or shows the empty label if this was
					// the last favorite.
					app.removeFavorite(item.id);

					bindData();
					break;
				case R.id.btnCancel:
					final String cancelUrl = url;
					if (downloadList.containsKey(url)) {
						final Download download = downloadList.get(url);
						// Only status 1, the state in which getView shows a real byte count, asks
						// for confirmation; any other status, or a URL not in the map, is
						// cancelled at once.
						if (download.status == 1)
							Utility.showQuestionDialog(
									TabFavorite.this,
									getString(R.string.alert_cancel_download),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											cancelDownload(cancelUrl);
										}
									}, null);
						else
							cancelDownload(cancelUrl);
					} else
						cancelDownload(cancelUrl);
					break;
				case R.id.btnDownload:
					// The message text has {0} and {1} replaced with the range start and end.
					if (app.isFastigiumRange()) {
						Utility.showMessageDialog(
								TabFavorite.this,
								getString(R.string.alert_fastigium_nodownload)
										.replace(
												"{0}",
												String.valueOf(StoryApplication.FastigiumRangeBegin))
										.replace(
												"{1}",
												String.valueOf(StoryApplication.FastigiumRangeEnd)));
					} else {
						int fileCount = app.getDownloadCount();
						Utility.println("getDownloadCount=" + fileCount);
						if (fileCount >= StoryApplication.FreeDownloadOnDay) {
							Utility.showMessageDialog(
									TabFavorite.this,
									getString(R.string.alert_download_restricted,
											StoryApplication.FreeDownloadOnDay));

						} else {
							// The local name is the item id plus the URL's extension from the last
							// dot, e.g. id 42 and ".../song.mp3" give "42.mp3"; getView builds the
							// same name to decide whether the row is already downloaded.
							String filename = item.id
									+ url.substring(url.lastIndexOf("."),
											url.length());
							File f = new File(Utility.APP_DIR + filename);
							// Any existing file at that path is deleted before the service is
							// asked to save there.
							if (f.exists()) {
								f.delete();
							}
							Intent intent = new Intent(TabFavorite.this,
									DownloadService.class);
							intent.setAction("add");
							intent.putExtra("Url", url);
							intent.putExtra("SaveAs",
									Utility.APP_DIR + filename);
							intent.putExtra("Title",
									item.title);
							startService(intent);
						}
					}
					break;
				// Besides the three cases above, the only button wired to this listener is
				// btnDone, so this branch handles it.
				default:
					Utility.showToast(TabFavorite.this, "该儿歌文件已下载到本地",
							Toast.LENGTH_SHORT);
					break;
				}
			}
		};

		private void cancelDownload(String url) {
			Utility.println("cancelDownload:" + url);
			Intent intent = new Intent(TabFavorite.this, DownloadService.class);
			intent.setAction("cancel");
			intent.putExtra("Url", url);
			startService(intent);
		}

		public void addItem(MediaEntity it) {
			list.add(it);
		}

		public void clear() {
			list.clear();
		}

		public List<MediaEntity> getAllItem() {
			return list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		@Override
		public Object getItem(int position) {
			// Returns null rather than throwing for a position past the end.
			return (position < list.size()) ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaEntity item = list.get(position);
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.item_favorite, null);
			}
			// All view lookups, listeners and tags are set again on every call, so a recycled row
			// carries nothing over from the item it showed before.
			ViewHolder holder = new ViewHolder();
			holder.labTitle = (TextView) v.findViewById(R.id.labTitle);
			holder.labDurable = (TextView) v.findViewById(R.id.labdurable);
			holder.btnLove = (Button) v.findViewById(R.id.btnLove);
			holder.btnLove.setOnClickListener(onClickListener);
			holder.btnDownload = (Button) v.findViewById(R.id.btnDownload);
			holder.btnDownload.setOnClickListener(onClickListener);
			holder.btnCancel = (Button) v.findViewById(R.id.btnCancel);
			holder.btnCancel.setOnClickListener(onClickListener);
			holder.btnDone = (Button) v.findViewById(R.id.btnDone);
			holder.btnDone.setOnClickListener(onClickListener);
			holder.prsDownload = (ProgressBar) v.findViewById(R.id.prsDownload);

			holder.btnLove.setTag(item);
			holder.btnDownload.setTag(item);
			holder.btnCancel.setTag(item);
			holder.btnDone.setTag(item);
			// 检查是否收藏
			if (app.isFavorite(item.id))
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			else
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);

			holder.labTitle.setText(item.title);
			holder.labDurable.setText(StringUtils
					.secondsToString(item.duration));

			holder.btnDownload.setVisibility(View.GONE);
			holder.btnCancel.setVisibility(View.GONE);
			holder.btnDone.setVisibility(View.GONE);
			holder.prsDownload.setVisibility(View.GONE);
			// prsDownload的tag暂时设置为null
			holder.prsDownload.setTag(null);
			String filename = item.id
					+ item.url.substring(item.url.lastIndexOf("."),
							item.url.length());
			// A file already on disk wins over any state in downloadList: only the done button
			// shows.
			if (FileUtils.isFileExist(Utility.APP_DIR + filename)) {
				holder.btnDone.setVisibility(View.VISIBLE);
				holder.labDurable.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
			} else {
				holder.labDurable.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));
				// 初始化一个当前的URL
				String url = item.url;
				if (item.url.toLowerCase().indexOf("http://audio.host.example") >= 0) {
					url = item.url.replace("audio.host.example", mediaServer);
				}
				// 将prsDownload中的tag设成本行的当前URL；
				holder.prsDownload.setTag(url);

				// Without a map entry the row offers the download button; status 0 shows cancel
				// with an empty bar, 1 shows cancel with byte progress, 2 shows done, 3 offers
				// download again, and any other value leaves all four controls hidden.
				if (downloadList.containsKey(url)) {
					Download download = downloadList.get(url);
					switch (download.status) {
					case 0:
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.prsDownload.setVisibility(View.VISIBLE);
						holder.prsDownload.setMax(0);
						holder.prsDownload.setProgress(0);
						break;
					case 1:
						holder.btnCancel.setVisibility(View.VISIBLE);
						holder.prsDownload.setVisibility(View.VISIBLE);
						holder.prsDownload.setMax(download.totalBytes);
						holder.prsDownload.setProgress(download.downloadBytes);
						break;
					case 2:
						holder.btnDone.setVisibility(View.VISIBLE);
						break;
					case 3:
						holder.btnDownload.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				} else {
					holder.btnDownload.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}

		public void reload(List<MediaEntity> list) {
			this.list = list;
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		private class ViewHolder {
			TextView labTitle;
			TextView labDurable;
			ProgressBar prsDownload;
			Button btnLove;
			Button btnDownload;
			Button btnCancel;
			Button btnDone;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			WindUtil.dialog(this,R.drawable.icon);
			break;
		case R.id.btnBird:
			startActivity(new Intent(this, AppsUnion.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tabfavorite);

		app = StoryApplication.getInstance();
		// 将downloadListener加入listener列表中， 以便接收下载状态改变消息
		DownloadService.addListener(downloadListener);
		initView();
	}

	@Override
	protected void onDestroy() {
		// Paired with addListener in onCreate; without it the service would keep sending messages
		// to this destroyed activity's Handler.
		DownloadService.removeListener(downloadListener);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must run before bindData, because the rows use this host to build their download keys.
		mediaServer = StoryApplication.getInstance().getMediaServerHost();
		bindData();
		WindUtil.ProcessAd(this);
	}

	/**
	 * Resolves the img src names in the empty-state HTML to drawables; any name other than the two
	 * love icons falls back to btn_addto_dl_0.
	 */
	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable d;
			if (source.equals("btn_love_0")) {
				d = getResources().getDrawable(R.drawable.btn_love_0);
			} else if (source.equals("btn_love_1")) {
				d = getResources().getDrawable(R.drawable.btn_love_1);
			} else
				d = getResources().getDrawable(R.drawable.btn_addto_dl_0);
			d.setDither(true);
			// Bounds are set to the drawable's own size, since Html draws embedded images only
			// within the bounds they are given.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.GONE);

		ImageView btnBird = (ImageView) findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);
		labNothing = (TextView) findViewById(R.id.labNothing);

		labNothing
				.setText(Html
						.fromHtml(
								"你还没有收藏喜欢的儿歌<br/><br/><img src=\"btn_love_0\"/>点击它收藏喜欢的儿歌。<br/><img src=\"btn_love_1\"/>点击它取消收藏。<br/>",
								imgGetter, null));

		list = (ListView) this.findViewById(R.id.listView1);

		// Rows cannot be clicked while the list is empty, because bindData hides it, so the
		// adapter cast is reached only when an adapter exists.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Playback is marked as coming from favorites and stops before the new playlist is
				// opened.
				app.setPlayingCategory(StoryApplication.CATEGORY_FAVORITE);
				app.getPlayerEngineInterface().stop();
				app.setPlayingCategoryName(labTitle.getText().toString());
				app.setLastPlaying(index);
				// The playlist takes every favorite in adapter order and selects the tapped index,
				// so the index saved by setLastPlaying and the selected track are the same.
				Playlist playlist = new Playlist(
						((MediaAdapter) parent.getAdapter()).getAllItem());
				playlist.select(index);
				app.getPlayerEngineInterface().openPlaylist(playlist);
				app.getPlayerEngineInterface().play();

				((MainTabs) TabFavorite.this.getParent())
						.switchTab(R.id.radio_playing);
			}
		});

	}

	private long exitTime = 0;
	private String mediaServer;
	boolean hadAlertDownloadMaxLimit = false;
	@Override
	public void onBackPressed() {
		Zhlc.onBackPressed(this);
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
