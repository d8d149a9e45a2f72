/*
 * Drives the now-playing screen of a story player: it mirrors a shared PlayerEngine in a seek bar,
 * time labels, a play/pause checkbox and a track list, and sends user actions back to the engine.
 * State flows one way in through mPlayerEngineListener, which is registered in DoonResume and
 * cleared in onPause, and the other way out through onClick, the seek bar listener and list item
 * clicks. When the engine has no playlist, onCreate binds cached media for the playing category,
 * or else requestHotMedias fetches a list on a background task and loadPlaylist hands it to the
 * engine. The play/pause checkbox tag encodes state: true means paused or stopped, null means
 * playing.
 */
package com.brivito.bbstory.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivito.bbstory.control.RequestPacket;
import com.brivito.bbstory.control.ResponseHandler;
import com.brivito.bbstory.control.ResponsePacket;
import com.brivito.bbstory.control.ServerException;
import com.brivito.bbstory.control.TransServer;
import com.brivito.bbstory.model.ADEntity;
import com.brivito.bbstory.model.MediaEntity;
import com.brivito.bbstory.model.Playlist;
import com.brivito.bbstory.model.ResponseError;
import com.brivito.bbstory.music.PlayerEngine;
import com.brivito.bbstory.music.PlayerEngineListener;
import com.brivito.bbstory.util.FileUtils;
import com.brivito.bbstory.util.LogUtil;
import com.brivito.bbstory.util.StringUtils;
import com.brivito.bbstory.util.Utility;
import com.mutouren.efpjlh.qy.Zhlc;
import com.mutouren.guaierge.R;
import com.qq.e.ads.WindUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The Activity publishes itself in AppConstants.tabPlaying during onCreate, and onDestroy clears
 * that reference only if it still points at this instance, so a newer instance is never
 * unpublished by an older one.
 */
public class TabPlaying extends Activity implements OnClickListener {

	/**
	 * This is static and public, so every instance shares it and it outlives the Activity; the
	 * btn_loop click toggles it and swaps the button icon to match.
	 */
	public static boolean isloop = false;

	private SeekBar skbProgress;
	private TextView labDurable, labTitle, labPlayedTime;
	private ProgressBar proWaitBuffer;
	/**
	 * Tag convention: true marks the UI as paused, stopped or errored, and null marks it as
	 * playing; onTrackProgress reads the tag to decide whether to flip back to the playing look.
	 */
	public CheckBox btnPlayAndPause;
	/**
	 * At most one fetch task is tracked; requestHotMedias cancels a still-running one before
	 * replacing this reference.
	 */
	AsyncTaskRequest asyncTaskRequest = null;
	private ImageView imageLoading;
	private Button btnSleep, btnNext, btnPrev, btnBack;
	private ListView listview;
	/**
	 * Holds the playlist most recently built by loadPlaylist; it is compared by reference with the
	 * engine's playlist, not by content.
	 */
	private Playlist mPlaylist;
	private LinearLayout pnlItem_head, pnlItem_refresh;
	private TextView loading_msg_refresh;
	private View refresh_header;
	private ProgressBar progress_refresh;
	private long exitTime = 0;
	/**
	 * True between the start and the stop of a seek-bar drag, so progress callbacks stop moving
	 * the thumb out from under the user's finger.
	 */
	private boolean trackingTouch = false;

	private LinearLayout linearBanner;

	public List<ADEntity> listADEntity = new ArrayList<ADEntity>();

	private StoryApplication app;

	/**
	 * Engine callbacks that keep the widgets in step with playback; DoonResume installs it and
	 * onPause removes it, so it only drives a visible screen.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackStop() {
			// Resets both times to 0:00 and sets the max to zero, so the bar shows no track until
			// a new duration arrives.
			labPlayedTime.setText(StringUtils.secondsToString(0));
			labDurable.setText(StringUtils.secondsToString(0));
			skbProgress.setMax(0);
			skbProgress.setProgress(0);
			skbProgress.setSecondaryProgress(0);

			proWaitBuffer.setVisibility(View.GONE);
			imageLoading.clearAnimation();
			imageLoading.setVisibility(View.GONE);

			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(true);
		}

		@Override
		public void onTrackStreamError(int stringResId) {

			proWaitBuffer.setVisibility(View.GONE);
			imageLoading.clearAnimation();
			imageLoading.setVisibility(View.GONE);

			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(true);
			btnPlayAndPause.setChecked(false);
			// Marking the paused state here makes the next onTrackProgress restore the playing
			// look if playback recovers by itself.
			btnPlayAndPause.setTag(true);
			Toast.makeText(TabPlaying.this, getString(stringResId), Toast.LENGTH_LONG).show();
		}

		@Override
		public boolean onTrackStart() {
			LogUtil.i("@@@@@mPlayerEngineListener.onTrackStart");
			btnPlayAndPause.setChecked(true);
			btnPlayAndPause.setTag(null);
			proWaitBuffer.setVisibility(View.GONE);
			imageLoading.clearAnimation();
			imageLoading.setVisibility(View.GONE);

			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(true);
			// Persists the selected index, so loadPlaylist can reselect the same track the next
			// time a playlist is built.
			if (getPlayerEngine().getPlaylist() != null) {

				int pos = getPlayerEngine().getPlaylist().getSelectedIndex();
				app.setLastPlaying(pos);
			}
			return true;
		}

		@Override
		public void onTrackProgress(int currentPosition, int duration) {
			LogUtil.i("@@@@@mPlayerEngineListener.onTrackProgress");


			// A non-null tag means the UI still shows the paused or loading look; the first
			// progress tick proves playback is running, so the button flips once, and later ticks
			// skip this block because the tag is null by then.
			if (btnPlayAndPause.getTag() != null) {
				btnPlayAndPause.setChecked(true);
				btnPlayAndPause.setTag(null);

				imageLoading.clearAnimation();
				imageLoading.setVisibility(View.GONE);
			}
			// The duration is only refreshed while the position is at most 2 seconds; for example
			// ticks at 0, 1 and 2 set the label and max, and from 3 onward only the played time
			// and thumb move.
			if (currentPosition <= 2) {
				labDurable.setText(StringUtils.secondsToString(duration));
				skbProgress.setMax(duration);
			}
			labPlayedTime.setText(StringUtils.secondsToString(currentPosition));

			// While the user drags, the label still advances but the thumb is left where the
			// finger put it.
			if (!trackingTouch) {
				skbProgress.setProgress(currentPosition);
			}

		}

		@Override
		public void onTrackPause() {
			LogUtil.i("@@@@@mPlayerEngineListener.onTrackPause");
			btnPlayAndPause.setChecked(false);
			btnPlayAndPause.setTag(true);
		}

		@Override
		public void onTrackChanged(MediaEntity media) {
			LogUtil.i("@@@@@mPlayerEngineListener.onTrackChanged");
			labPlayedTime.setText(StringUtils.secondsToString(0));
			// Uses the track's declared duration until early progress ticks replace it with the
			// player's reported value.
			labDurable.setText(StringUtils.secondsToString(media.duration));
			skbProgress.setMax(media.duration);
			skbProgress.setProgress(0);
			skbProgress.setSecondaryProgress(0);

			// The spinner shows and the button is disabled until onTrackStart, onTrackStreamError
			// or onTrackStop hides the spinner and enables it again.
			Loading();
			labPlayedTime.setVisibility(View.VISIBLE);
			btnPlayAndPause.setEnabled(false);

			if (getPlayerEngine() != null) {
				if (!getPlayerEngine().isPlaying()) {
					btnPlayAndPause.setChecked(false);
					btnPlayAndPause.setTag(true);
				} else {

					btnPlayAndPause.setChecked(true);
					btnPlayAndPause.setTag(null);
					LogUtil.d("xt-debug", "btn_controll_pause_normal_n2");
				}
			}
			// Moves the list highlight to the newly selected track and scrolls to it when it is
			// off screen.
			int index = getPlayerEngine().getPlaylist().getSelectedIndex();
			refreshListView(index);

		}

		@Override
		public void onTrackBuffering(int percent) {

			// Scales a buffer percentage to the bar's range; for example 50 percent with a max of
			// 300 seconds gives a secondary progress of 150.
			int p = (int) (percent / 100f * skbProgress.getMax());

			skbProgress.setSecondaryProgress(p);
		}

	};

	/**
	 * Restarts the spin animation on the loading image: clearing first drops any running
	 * animation, and fill-after keeps the last frame when it ends.
	 */
	private void Loading() {
		imageLoading.clearAnimation();
		imageLoading.setVisibility(View.VISIBLE);
		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.rotate_blue_0);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		imageLoading.setAnimation(operatingAnim);
		operatingAnim.setFillAfter(true);
	}

	/**
	 * Builds a fresh adapter around the given list, marks the engine's selected index as current
	 * (0 when the engine has no playlist), and scrolls only when that row lies outside the visible
	 * range, so a visible row does not jump.
	 */
	private void bindData(List<MediaEntity> mediaList) {
		
		if(mediaList != null)
		{
			System.out.println("TabPlaying..............binddata:"+mediaList.size());
		}
		else
		{
			System.out.println("TabPlaying..............binddata:00");
		}
		MediaAdapter adapter = new MediaAdapter(mediaList);
		
		int index=0;
		if (getPlayerEngine() != null && getPlayerEngine().getPlaylist() != null) {
			index=getPlayerEngine().getPlaylist().getSelectedIndex();			
		}
		
		adapter.setCurrentPosition(index);
		
		listview.setAdapter(adapter);
		
		
		if(index>=0 && index < adapter.getCount()){
			if(index>listview.getLastVisiblePosition() || index<listview.getFirstVisiblePosition())
			{
				listview.setSelection(adapter.currentPosition);
			}
		}		
	
		// The count includes the header view, so more than one entry means at least one track row
		// exists and the header can collapse.
		if(listview.getCount()>1)
			pnlItem_head.setMinimumHeight(0);
		pnlItem_refresh.setVisibility(View.VISIBLE);
		
		System.out.println("TabPlaying..............binddata:end");

	}

	/**
	 * Looks up every widget and wires its listeners; onCreate calls it first because every other
	 * method touches these fields.
	 */
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		// The back button is hidden, so its onClick branch only runs if some other code makes it
		// visible again.
		btnBack.setVisibility(View.GONE);

		(findViewById(R.id.btn_loop)).setOnClickListener(this);
		(findViewById(R.id.btnBird)).setOnClickListener(this);

		listview = (ListView) findViewById(R.id.listView1);

		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// List positions include header rows; with one header, tapping position 3 skips to
				// track index 2.
				getPlayerEngine().skipTo(position - listview.getHeaderViewsCount());

				
				// Shares the static clickcount with favorite adds; the modulo fires on counts 1,
				// 5, 9 and so on.
				clickcount++;
				if(clickcount%4==1)
				{
					WindUtil.ProcessAd(TabPlaying.this);
				}
				
			}
		});

		labPlayedTime = (TextView) findViewById(R.id.labPlayedTime);
		labDurable = (TextView) findViewById(R.id.labDurable);

		skbProgress = (SeekBar) findViewById(R.id.SeekBar01);
		skbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);

		btnSleep = (Button) findViewById(R.id.btnSleep);
		btnSleep.setOnClickListener(this);
		
		btnPlayAndPause = (CheckBox) findViewById(R.id.cbxPlayAndPause);
		btnPlayAndPause.setOnClickListener(this);
		// Transport buttons start disabled and are enabled once a non-empty playlist exists, in
		// DoonResume or loadPlaylist.
		btnPlayAndPause.setEnabled(false);
		
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		btnNext.setEnabled(false);
		
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		btnPrev.setEnabled(false);

		proWaitBuffer = (ProgressBar) findViewById(R.id.proWaitBuffer);
		proWaitBuffer.setVisibility(View.GONE);

		imageLoading = (ImageView) findViewById(R.id.imageLoading);
		imageLoading.clearAnimation();
		imageLoading.setVisibility(View.GONE);

		refresh_header = getLayoutInflater()
				.inflate(R.layout.refresh_header, null);
		progress_refresh = (ProgressBar) refresh_header
				.findViewById(android.R.attr.theme);
		pnlItem_refresh = (LinearLayout) refresh_header
				.findViewById(R.id.pnlItem_refresh);
		pnlItem_head = (LinearLayout) refresh_header
				.findViewById(R.id.pnlItem_head);

		loading_msg_refresh = (TextView) refresh_header
				.findViewById(R.id.loading_msg_refresh);
		// Added as a non-selectable header at position 0, so taps on it go to its own click
		// listener below and not to the item listener.
		listview.addHeaderView(refresh_header, 0, false);


		refresh_header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the header re-runs the server fetch; after a failed fetch it shows the
				// refresh prompt set in onPostExecute.
				requestHotMedias();

			}
		});

		linearBanner = (LinearLayout) findViewById(R.id.linearBanner);
		linearBanner.setVisibility(View.GONE);
		
	}

	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int seek = seekBar.getProgress();
			// When streaming through the proxy and not from a local file, a seek is kept inside
			// the buffered range; for example with 120 seconds buffered, a drag to 200 seeks to
			// 119.
			if (getPlayerEngine().useProxy()
					&& !getPlayerEngine().isPlayingLocal()
					&& seek >= seekBar.getSecondaryProgress()) {
				seek = seekBar.getSecondaryProgress() - 1;
			}
			getPlayerEngine().seekTo(seek);
			trackingTouch = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			trackingTouch = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	/**
	 * Fetched from the application singleton on every call rather than cached, so it always
	 * reflects the engine the application currently holds.
	 */
	private PlayerEngine getPlayerEngine() {
		return StoryApplication.getInstance().getPlayerEngineInterface();
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.i("APP", "PlayerActivity.onPause");
		// Unregistering stops engine callbacks from updating a screen that is no longer in front.
		StoryApplication.getInstance().setPlayerEngineListener(null);
	}

	@Override
	protected void onResume() {
		// All resume work, including the super call, lives in DoonResume.
		DoonResume();
	}

	/**
	 * Public and calls super.onResume itself, so onResume only delegates to it. It syncs the
	 * button, list and progress with the engine's current state, registers the listener, and then
	 * handles a pending category switch.
	 */
	public void DoonResume() {
		super.onResume();
		LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^");

		if (getPlayerEngine() != null) {

			if (!getPlayerEngine().isPlaying()) {
				btnPlayAndPause.setChecked(false);
				btnPlayAndPause.setTag(true);
			} else {
				btnPlayAndPause.setChecked(true);
				btnPlayAndPause.setTag(null);
			}
			LogUtil.d("xt-debug", "btn_controll_pause_normal_n1");

			if (getPlayerEngine().getPlaylist() != null) {
				// An engine that already had a playlist at onCreate leaves the list unbound, so
				// the first resume binds it here; later resumes reuse the existing adapter.
				if (listview.getAdapter() == null) {
					bindData(getPlayerEngine().getPlaylist().getAllTracks());
				} else {
					// Adding a header makes the ListView wrap the adapter in a
					// HeaderViewListAdapter, so the MediaAdapter has to be unwrapped.
					MediaAdapter adapter = (MediaAdapter) ((HeaderViewListAdapter) listview
							.getAdapter()).getWrappedAdapter();

					// Reference comparison: the adapter's list is swapped only when the engine now
					// holds a different list object, and notifyDataSetChanged below redraws the
					// rows either way.
					if (adapter.getAllItem() != getPlayerEngine().getPlaylist()
							.getAllTracks())
						adapter.reload(getPlayerEngine().getPlaylist()
								.getAllTracks());

					adapter.setCurrentPosition(getPlayerEngine().getPlaylist()
							.getSelectedIndex());
					adapter.notifyDataSetChanged();

					refreshListView(getPlayerEngine().getPlaylist()
							.getSelectedIndex());
				}
			} else {
				// With no playlist the list is bound empty, so only the header row shows.
				bindData(new ArrayList<MediaEntity>());
			}

		}

		LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^ 11");

		// Controls are enabled only for a non-empty playlist; an empty or missing one leaves them
		// as they were.
		if (getPlayerEngine().getPlaylist() != null
				&& getPlayerEngine().getPlaylist().size() > 0) {
			btnPrev.setEnabled(true);
			btnNext.setEnabled(true);
			btnPlayAndPause.setEnabled(true);

			imageLoading.clearAnimation();
			imageLoading.setVisibility(View.GONE);
		}

		if (getPlayerEngine().getPlaylist() != null) {
			MediaEntity music = getPlayerEngine().getPlaylist()
					.getSelectedTrack();
			if (music != null) {
				labDurable.setText(StringUtils.secondsToString(music.duration));
				skbProgress.setMax(music.duration);
				// Restores the played time and thumb from the engine, because progress callbacks
				// were not delivered while the screen was paused.
				labPlayedTime.setText(StringUtils.secondsToString(getPlayerEngine().getCurrSeconds()));
				skbProgress.setProgress(getPlayerEngine().getCurrSeconds());
				
				LogUtil.d("xt-debug", "getPlayerEngine().getCurrSeconds():"
						+ getPlayerEngine().getCurrSeconds());
			}
		}

		System.out
				.println("^^^^^^^^^^^^^^^^^^StoryApplication.getInstance().setPlayerEngineListener( this.mPlayerEngineListener);");
		// Registered after the UI is synced, so the first callback lands on already-correct
		// widgets.
		StoryApplication.getInstance().setPlayerEngineListener(
				this.mPlayerEngineListener);
		labTitle.setText(app.getPlayingCategoryName());

		try {
			LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^ :"+this.app.getIsFromCategory());

			// The category flag is consumed once: the UI is reset as stopped, then the spinner and
			// the duration stored on the application are shown until the engine reports the new
			// track. Any exception here is printed and resume goes on.
			if( this.app.getIsFromCategory())
			{
				mPlayerEngineListener.onTrackStop();
				this.app.setIsFromCategory(false);
				
				Loading();
				labPlayedTime.setVisibility(View.VISIBLE);
				labDurable.setText(StringUtils.secondsToString(this.app.getDuration()));
			}
		} catch (Exception e) {
		e.printStackTrace();
		}
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// app is assigned after initView; the view listeners only read it when they fire, which is
		// after onCreate finishes.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabplaying);

		initView();
		AppConstants.tabPlaying = this;
		app = StoryApplication.getInstance();

		LogUtil.d("xt-debug", "tabplay-onCreate");

		// With an existing engine playlist nothing is loaded here, and DoonResume binds that
		// playlist instead.
		if (getPlayerEngine() != null && getPlayerEngine().getPlaylist() != null) {
			LogUtil.d("xt-debug", "tabplay-onCreate.getPlayerEngine=" + getPlayerEngine());
			LogUtil.d("xt-debug", "tabplay-onCreate.getPlayerEngine=" + getPlayerEngine());
		} else {

			playingCategory = app.getPlayingCategory();
			List<MediaEntity> list = null;

			LogUtil.d("xt-debug", " this.app.getPlayingCategory()="
					+ playingCategory);

			// The favorites category reads the favorites store; every other category reads media
			// cached for that category.
			if (playingCategory != StoryApplication.CATEGORY_FAVORITE)
				list = app.getMedias(playingCategory);
			else
				list = app.getFavorites();

			// Cached media is shown and handed to the engine without forcing playback; an empty or
			// missing cache falls back to a server fetch.
			if (list != null && list.size() > 0) {
				bindData(list);
				loadPlaylist(list, false);
			} else {
				LogUtil.d("xt-debug", "requestHotMedias>>>>>>>>>>>>>>>>>>>");
				requestHotMedias();
			}
		}

		labTitle.setText(app.getPlayingCategoryName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (AppConstants.tabPlaying == this)
			AppConstants.tabPlaying = null;
	}

	/**
	 * Category read from the application in onCreate; it picks which cached list is loaded.
	 */
	private int playingCategory = 0;

	AsyncTaskGetAD taskAsyncTaskGetAD = null;

	/**
	 * Adapter over a list held by reference: addItem, clear and removeItem change the caller's
	 * list, and reload swaps the reference without notifying, so callers call
	 * notifyDataSetChanged. currentPosition picks the highlighted row.
	 */
	protected class MediaAdapter extends BaseAdapter {
		private LayoutInflater inflater = TabPlaying.this.getLayoutInflater();

		private List<MediaEntity> list;

		private int currentPosition = 0;

		BitmapDrawable iconLove = null;
		BitmapDrawable iconUnlove = null;

		public MediaAdapter(List<MediaEntity> list) {
			super();
			this.list = list;
		}

		public void addItem(MediaEntity item) {
			list.add(item);
		}

		public void clear() {
			list.clear();
		}

		
		public List<MediaEntity> getAllItem() {
			return list;
		}

		@Override
		public int getCount() {
			if (list == null)
				return 0;
			else
				return list.size();
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		@Override
		public Object getItem(int position) {
			// A position past the end yields null rather than an exception.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			MediaEntity song = list.get(position);

			// Views are recycled: the holder and the love-button listener are set up once per
			// inflated row, and the listener reads the song from the button tag rather than
			// capturing it.
			if (view == null) {
				view = inflater.inflate(R.layout.item_playing, null);

				ViewHolder holder = new ViewHolder();

				holder.pnlLayout = (LinearLayout) view
						.findViewById(R.id.pnlLayout);
				holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
				holder.imgMusic = (ImageView) view.findViewById(R.id.imgMusic);
				holder.labDurable = (TextView) view
						.findViewById(R.id.labdurable);
				holder.btnLove = (Button) view.findViewById(R.id.btnLove);
				holder.btnLove.setOnClickListener(onClickListener);

				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();

			// The tag is reset on every bind because a recycled row may now show a different song.
			holder.btnLove.setTag(song);
			if (!app.isFavorite(song.id))
				holder.btnLove
						.setBackgroundResource(R.drawable.btn_love_0);
			else
				holder.btnLove
						.setBackgroundResource(R.drawable.btn_love_1);

			holder.labTitle.setText(song.title);

			String durable = StringUtils.secondsToString(song.duration);

			holder.labDurable.setText(durable);

			if (currentPosition != position) {
				holder.imgMusic.setVisibility(View.GONE);
				holder.labTitle.setTextColor(getResources().getColor(
						R.color.list_item_title_general));
			} else {
				holder.imgMusic.setVisibility(View.VISIBLE);
				holder.labTitle.setTextColor(getResources().getColor(
						R.color.list_item_title_light));
			}

			String f = Utility.APP_DIR + FileUtils.getFileName(song.url);
			// The duration uses the light colour when a downloaded copy exists under APP_DIR with
			// the URL's file name, or when the row is the current track.
			if (FileUtils.isFileExist(f) || currentPosition == position)
				holder.labDurable.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
			else
				holder.labDurable.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));

			return view;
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

		/**
		 * Toggles a favorite through the application store and swaps the heart icon; only adding
		 * shows a toast and counts toward the shared ad counter.
		 */
		private OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.btnLove:
					MediaEntity s = (MediaEntity) v.getTag();
					// Membership is checked again on click, so the toggle follows the store rather
					// than the icon.
					if (app.isFavorite(s.id)) {
						app.removeFavorite(s.id);

						v.setBackgroundResource(R.drawable.btn_love_0);

					} else {
						app.addFavorite(s);

						v.setBackgroundResource(R.drawable.btn_love_1);
						Utility.showToast(TabPlaying.this, "添加收藏 "
								+ s.title + "成功", Toast.LENGTH_SHORT);
						
						
						clickcount++;
						if(clickcount%4==1)
						{
							WindUtil.ProcessAd(TabPlaying.this);
						}

					}

					break;

				default:
					break;
				}
			}

		};

		private class ViewHolder {
			LinearLayout pnlLayout;
			TextView labTitle;
			TextView labDurable;
			ImageView imgMusic;
			Button btnLove;

		}

	}

	/**
	 * Dispatches the screen's buttons by view id; previous, next and play/pause act on the engine,
	 * whose callbacks then update the UI.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnBack:

			// Back shows a dialog through WindUtil with the app icon rather than finishing the
			// Activity.
			WindUtil.dialog(this, R.drawable.icon);

			break;

		case R.id.btnBird:
			Intent intent = new Intent(TabPlaying.this, AppsUnion.class);
			TabPlaying.this.startActivity(intent);

			break;

		case R.id.btnSleep:
			new SleepDialog(this).show();
			break;

		case R.id.btnPrev:
			getPlayerEngine().prev();

			break;
		case R.id.btnNext:
			getPlayerEngine().next();
			break;
		case R.id.btn_loop:

			if (isloop) {
				isloop = false;
				findViewById(R.id.btn_loop).setBackgroundResource(R.drawable.play_operate_list_repeat);
			} else {
				findViewById(R.id.btn_loop).setBackgroundResource(R.drawable.play_operate_single_repeat);
				isloop = true;
			}

			break;

		case R.id.cbxPlayAndPause:

			System.out.println("^^^^^^^^^^^^^^^getPlayerEngine().isPlaying():"
					+ getPlayerEngine().isPlaying());
			// The action follows the engine's real state, not the checkbox state, so a tap always
			// toggles whatever is actually playing.
			if (getPlayerEngine().isPlaying()) {
				System.out.println("^^^^^^^^^^^^^^^pause");
				getPlayerEngine().pause();
			} else {
				System.out.println("^^^^^^^^^^^^^^^play");
				getPlayerEngine().play();
			}

			break;
		}
	}

	/**
	 * Static, so the count is shared by all instances and survives Activity recreation; list taps
	 * and favorite adds both advance it.
	 */
	private static int clickcount = 0;

	/**
	 * Wraps the list in a new Playlist, reselects the last played index when it is in range, gives
	 * the playlist to the engine, and enables the controls. Playback starts when playIt is true or
	 * the auto-play setting is on.
	 */
	private void loadPlaylist(List<MediaEntity> list, boolean playIt) {

		if(list != null)
		{
			LogUtil.i("APP", "PlayerActivity.loadPlaylist..................................."+list.size());
		}
		else
		{
			LogUtil.i("APP", "PlayerActivity.loadPlaylist...................................00");
		}
		
		Playlist p = new Playlist(list);

		int lastPlaying = app.getLastPlaying();

		Utility.println("LastPlaying:" + lastPlaying);
		// The saved index is kept only when it fits; for example with 20 tracks, 25 is ignored and
		// the playlist keeps its default selection.
		if (lastPlaying < p.size()) {
			p.select(lastPlaying);
			refreshListView(lastPlaying);
		}

		this.mPlaylist = p;

		// The engine gets a playlist only when it is not already holding this exact object, and
		// play is requested only in that case.
		if (mPlaylist != getPlayerEngine().getPlaylist()) {

			getPlayerEngine().openPlaylist(this.mPlaylist);

			if (playIt || Utility.getAutoPlay(this)) {
				getPlayerEngine().play();
			}
		}

		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		btnPlayAndPause.setEnabled(true);

		imageLoading.clearAnimation();
		imageLoading.setVisibility(View.GONE);

		// Hides the loading and refresh rows that requestHotMedias showed.
		pnlItem_refresh.setVisibility(View.GONE);
		pnlItem_head.setMinimumHeight(0);
	}

	/**
	 * Moves the highlight to the given track index, redraws, scrolls when the row is off screen,
	 * and collapses the header's loading area.
	 */
	private void refreshListView(int position) {

		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listview.getAdapter();
		// No adapter exists before bindData, so this can be a no-op apart from hiding the header
		// rows.
		if (headerAdapter != null) {
			MediaAdapter adapter = (MediaAdapter) headerAdapter.getWrappedAdapter();
			if (adapter != null) {
				adapter.setCurrentPosition(position);

				adapter.notifyDataSetChanged();
				
				if(position>=0 && position < adapter.getCount()){
					if(position>listview.getLastVisiblePosition() || position<listview.getFirstVisiblePosition())
					{
						listview.setSelection(position);
					}
				}	
			
			}
		}

		pnlItem_refresh.setVisibility(View.GONE);
		pnlItem_head.setMinimumHeight(0);
	}

	private void reportResult(MediaEntity m, boolean start) {
		return;
	}

	/**
	 * Shows the loading state in the header and starts a background fetch; any running fetch is
	 * cancelled first so only one result reaches onPostExecute.
	 */
	private void requestHotMedias() {

		if (asyncTaskRequest != null
				&& asyncTaskRequest.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			asyncTaskRequest.cancel(true);
		}
		asyncTaskRequest = new AsyncTaskRequest();

		pnlItem_refresh.setVisibility(View.VISIBLE);

		loading_msg_refresh.setText(getString(R.string.alert_loading));
		// A 52 pixel minimum height keeps the header tall enough to show the loading message.
		pnlItem_head.setMinimumHeight(52);
		progress_refresh.setVisibility(View.VISIBLE);

		RequestPacket requestPacket = new RequestPacket();
		requestPacket.action = "GetStorysWithNewVersion";
		// The numbers 0 and 20 are passed to the server unchanged as the action's two arguments.
		requestPacket.addArgument(0);
		requestPacket.addArgument(20);


		asyncTaskRequest.execute(requestPacket);

	}

	/**
	 * Runs the fetch off the main thread and, on the main thread, either shows an error or caches,
	 * binds and plays the returned stories.
	 */
	class AsyncTaskRequest extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected void onPostExecute(ResponsePacket responsePacket) {
			pnlItem_refresh.setVisibility(View.GONE);
			pnlItem_head.setMinimumHeight(0);

			if (responsePacket.Error != null) {
				// A count of at most 1 means only the header is in the list, so a retry prompt is
				// left in the header; tapping it calls requestHotMedias again.
				if (listview.getCount() <= 1) {

					progress_refresh.setVisibility(View.GONE);
					pnlItem_refresh.setVisibility(View.VISIBLE);
					loading_msg_refresh.setText(R.string.alert_refresh);
					pnlItem_head.setMinimumHeight(52);

				}

				Utility.showToast(TabPlaying.this, responsePacket.Error.Message,
						Toast.LENGTH_LONG);
			} else {
				try {
					JSONObject jsonMap = (JSONObject) new JSONParser()
							.parse(responsePacket.ResponseHTML);


					JSONArray jsonArray = (JSONArray) jsonMap.get("Items");

					// The raw JSON array is cached under the hot category before parsing, so a
					// later onCreate can bind it without a fetch.
					app.saveMedias(StoryApplication.CATEGORY_HOT, jsonArray.toJSONString());

					List<MediaEntity> list = new ArrayList<MediaEntity>();

					for (int i = 0; i < jsonArray.size(); i++) {

						JSONObject jsonObject = (JSONObject) jsonArray.get(i);

						MediaEntity media = new MediaEntity();

						// Each item's fields are read by key; the numbers go through toString and
						// parseInt, so they parse whether they come as JSON numbers or as strings.
						media.id = Integer.parseInt(jsonObject.get("Id")
								.toString());
						media.title = (String) jsonObject.get("Title");
						System.out.println("add Title..................:"
								+ media.title);

						media.format = (String) jsonObject.get("Format");
						media.size = Integer.parseInt(jsonObject.get("Size")
								.toString());
						media.duration = Integer.parseInt(jsonObject
								.get("Duration").toString());
						media.url = (String) jsonObject.get("Url");

						list.add(media);
					}

					// The hot category becomes the playing one and the saved index is reset to 0,
					// so loadPlaylist selects the first track and, with playIt true, starts it.
					app.setPlayingCategory(StoryApplication.CATEGORY_HOT);
					// The stored category name is copied from the title label as it stands now.
					app.setPlayingCategoryName(labTitle.getText().toString());
					app.setLastPlaying(0);

					bindData(list);

					if (list.size() > 0) {
						loadPlaylist(list, true);
					} else {
						Utility.showToast(TabPlaying.this,
								"没有可播放的内容", Toast.LENGTH_LONG);
					}

				} catch (ParseException e) {
					Utility.printStackTrace(e);
					responsePacket.Error = new ResponseError();
					responsePacket.Error.Message = getString(R.string.error_parsejson_fail);
					onPostExecute(responsePacket);
				}
			}
		}

		@Override
		protected ResponsePacket doInBackground(RequestPacket... array) {

			final RequestPacket requestPacket = array[0];

			final ResponsePacket responsePacket = new ResponsePacket();

			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(requestPacket, new ResponseHandler() {

				@Override
				public void onReceive(Object sender, RequestPacket request,
						String responseText) {

					// ResponseError.parseJson decides whether the text is an error; the text is
					// kept only when that returns null.
					responsePacket.Error = ResponseError
							.parseJson(responseText);
					if (responsePacket.Error == null) {
						responsePacket.ResponseHTML = responseText;
					}
				}

				@Override
				public void onError(Object sender, RequestPacket request,
						Exception ex) {

					responsePacket.Error = new ResponseError();

					// The class is compared exactly, so a subclass of ServerException is reported
					// as a network error.
					if (ex.getClass().equals(ServerException.class)) {
						responsePacket.Error.Code = R.string.error_ServerErr;
						responsePacket.Error.Message = getString(R.string.error_ServerErr);
					} else {
						responsePacket.Error.Message = getString(R.string.error_NetWorkErr);
						responsePacket.Error.Code = R.string.error_NetWorkErr;
					}
				}

			});

			return responsePacket;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

	}

	/**
	 * Sends a request and ignores both the response and any error; it returns null, and its
	 * onPostExecute does nothing.
	 */
	class AsyncTaskReport extends AsyncTask<RequestPacket, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {

		}

		@Override
		protected Void doInBackground(RequestPacket... array) {

			final RequestPacket requestPacket = array[0];

			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(requestPacket, new ResponseHandler() {

				@Override
				public void onReceive(Object sender, RequestPacket request,
						String responseText) {

				}

				@Override
				public void onError(Object sender, RequestPacket request,
						Exception ex) {

				}

			});

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

	}
	
	
	
	@Override
	public void onBackPressed() {
		// Back handling goes entirely to Zhlc.onBackPressed; the superclass method is not called
		// here.
		Zhlc.onBackPressed(this);
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adapter for Gallery banner images from ADEntity items; each tile opens the ad's URL in
	 * WebBrower when tapped.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater inflater = TabPlaying.this.getLayoutInflater();

		private List<ADEntity> list;

		public ImageAdapter(List<ADEntity> list) {
			this.list = list;
		}

		public void addItem(ADEntity item) {
			this.list.add(item);
		}

		public void clear() {
			this.list.clear();
		}

		/**
		 * Message 0 redraws the adapter; other codes are ignored, and exceptions inside the
		 * handler are swallowed.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {

					case 0:
						notifyDataSetChanged();
						break;
					}

					super.handleMessage(msg);
				} catch (Exception e) {
				}
			}
		};

		public List<ADEntity> getAllItem() {
			return this.list;
		}

		@Override
		public int getCount() {
			return this.list != null ? this.list.size() : 0;

		}

		@Override
		public Object getItem(int position) {
			if (position < this.list.size()) {
			}
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ADEntity ad = this.list.get(position);

			if (view == null) {
				view = inflater.inflate(R.layout.image_item, null);
				ViewHolder holder = new ViewHolder();
				holder.gallery_image = (AutoImageView) view
						.findViewById(R.id.gallery_image_iv);

				// The download callback is attached once per inflated view; it redraws the adapter
				// whenever the callback reports isDownloaded as false.
				if (holder.gallery_image.getOnImageDownloadedListener() == null) {

					holder.gallery_image
							.setOnImageDownloadedListener(new OnImageDownloadedListener() {
								@Override
								public void OnImageDownloaded(String imageUrl, String localPath,
										boolean isDownloaded) {
									if (!isDownloaded)
										ImageAdapter.this.notifyDataSetChanged();
								}
							});
				}

				// Gallery.LayoutParams are needed because these item views are hosted in a
				// Gallery.
				view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();

			if (null != ad.Pic && ad.Pic.startsWith("http://")) {

				holder.gallery_image.setUrl(ad.Pic);
				holder.gallery_image.autoDownload();
			} else {

				holder.gallery_image.setImageResource(R.drawable.icon_category1);
			}

			holder.gallery_image.setScaleType(ImageView.ScaleType.FIT_XY);

			
			
			// The click listener is replaced on every bind so the captured ad matches the row
			// after recycling.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ad.Tag.equals("vote")) {
					}

					// The URL, zoom flag and title travel to WebBrower as Intent extras.
					Intent intent = new Intent(TabPlaying.this, WebBrower.class);
					intent.putExtra("url", ad.Url);
					intent.putExtra("InZoom", ad.InZoom);
					intent.putExtra("Title", ad.Title);

					TabPlaying.this.startActivity(intent);
				}
			});

			return view;
		}

		public void reload(List<ADEntity> list) {
			this.list = list;
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		private class ViewHolder {
			AutoImageView gallery_image;
		}
	}

	/**
	 * Background request whose arguments must arrive in the order RequestPacket, Activity,
	 * Boolean, or the casts fail; the Activity supplies the error strings and onPostExecute
	 * ignores the result.
	 */
	public class AsyncTaskGetAD extends
			AsyncTask<Object, Void, ResponsePacket> {

		private Activity context;
		private Boolean inBackground = false;

		@Override
		protected void onPostExecute(final ResponsePacket responsePacket) {

			
		}

		@Override
		protected ResponsePacket doInBackground(Object... array) {

			RequestPacket requestPacket = (RequestPacket) array[0];

			// The Activity is kept so onError can resolve its error messages through it.
			context = (Activity) array[1];
			inBackground = (Boolean) array[2];

			final ResponsePacket responsePacket = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			server.request(requestPacket, new ResponseHandler() {

				@Override
				public void onReceive(Object sender, RequestPacket request,
						String responseText) {

					responsePacket.Error = ResponseError
							.parseJson(responseText);
					if (responsePacket.Error == null) {
						responsePacket.ResponseHTML = responseText;
					}
				}

				@Override
				public void onError(Object sender, RequestPacket request,
						Exception ex) {

					responsePacket.Error = new ResponseError();

					if (ex.getClass().equals(ServerException.class)) {
						responsePacket.Error.Code = R.string.error_ServerErr;
						responsePacket.Error.Message = context
								.getString(R.string.error_ServerErr);
					} else {

						responsePacket.Error.Code = R.string.error_NetWorkErr;
						responsePacket.Error.Message = context
								.getString(R.string.error_NetWorkErr);
					}
				}

			});

			return responsePacket;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

	}
	

}
