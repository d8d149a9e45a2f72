/*
 * Holds process-wide state for the app: the shared instance, cached favorites, JSON lists of
 * categories and media stored per id in SharedPreferences, a download counter for each day, server
 * host and debug settings, and a front end for playback. Favorites are loaded once from DBPlayList
 * list 1 into memory under a lock, and every later change goes to the database and to that cached
 * list together. Category and media lists are saved as raw JSON strings and parsed into entity
 * lists when read back. Playback calls go to IntentPlayerEngine, which forwards them to the engine
 * registered by setConcretePlayerEngine, or starts PlayerService with an action string while none
 * is registered. getInstance returns null until onCreate has run.
 */
package com.brivito.bbstory.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.brivito.bbstory.database.DBPlayList;
import com.brivito.bbstory.model.CategoryEntity;
import com.brivito.bbstory.model.MediaEntity;
import com.brivito.bbstory.model.Playlist;
import com.brivito.bbstory.music.PlayerEngine;
import com.brivito.bbstory.music.PlayerEngineListener;
import com.brivito.bbstory.music.StreamProxy;
import com.brivito.bbstory.util.LogUtil;
import com.brivito.bbstory.util.Utility;
import com.mutouren.guaierge.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StoryApplication extends Application {
	
	/**
	 * Assigned only at the end of onCreate, so getInstance returns null before that.
	 */
	private static StoryApplication instance;
	public final static int CATEGORY_HOT = -1;
	public final static int CATEGORY_FAVORITE = -2;
	public static final int PROXY_PORT = 8169;
	public static final String APP_DIR = Utility.APP_DIR;
	
	/**
	 * Start and end hours for isFastigiumRange. The static block sets them to 19 and 22, so the
	 * range covers 19:00 through 21:59.
	 */
	public static int FastigiumRangeBegin = 0;
	public static int FastigiumRangeEnd = 0;
	
	public static int FreeDownloadOnDay = 20;
	
	static {
		FastigiumRangeBegin = 19;
		FastigiumRangeEnd = 22;
	}
	
	private int duration = 0;
	/**
	 * Every favorite method synchronizes on this monitor. getFavorites locks it again from inside
	 * the others, which works because Java monitors are reentrant.
	 */
	private Object favoriteLocker = new Object();
	/**
	 * Null until the first getFavorites call, which fills it from list 1 in the database. After
	 * that, addFavorite and removeFavorite keep it equal to the stored list.
	 */
	private List<MediaEntity> favorites = null;
	private boolean isFromCategory = false;
	private MainTabs mainTabs = null;
	private Welcome welcome = null;
	/**
	 * Remembered by openPlaylist even when no service engine is attached, so that playlistCheck
	 * can hand it over once one is.
	 */
	private Playlist mPlaylist;;

	/**
	 * Set through setConcretePlayerEngine. While it is null, play, next, prev and stop fall back
	 * to starting PlayerService with an intent.
	 */
	private PlayerEngine mServicePlayerEngine;
	private PlayerEngine mIntentPlayerEngine;
	private PlayerEngineListener mPlayerEngineListener;

	public static StoryApplication getInstance(){
		return instance;
	}
	
	/**
	 * The cached list is fetched before the database write, so a lazy load here cannot already
	 * contain the new entry, and appending it afterwards keeps cache and database equal. No
	 * duplicate check is done here.
	 */
	public void addFavorite(MediaEntity mediaEntity){
		synchronized(favoriteLocker){
			List<MediaEntity> fas = getFavorites();
			List<MediaEntity> medias = new ArrayList<MediaEntity>();
			medias.add(mediaEntity);
			
			DBPlayList playList = new DBPlayList(this);
			playList.addtoPlayList(1, medias);//favorite list id
			playList.close();
			
			fas.add(mediaEntity);
		}
	}

	/**
	 * Returns 0 when no version has been stored. The key format matches setCategoryVersion, so a
	 * parentId here reads what was saved under the same categoryId there.
	 */
	public int getCategoryVersion(int parentId){
		SharedPreferences preferences = getSharedPreferences("Category", Context.MODE_PRIVATE); 
		int categoryVersion = preferences.getInt("CategoryVersion:" + parentId, 0);
		return categoryVersion;
	}
	
	/**
	 * Returns null when nothing is saved or the string is empty. A ParseException is thrown before
	 * any entry is added, so it yields an empty list. Numeric fields are parsed from toString(),
	 * which accepts both JSON numbers and numeric strings. A missing key, a non-array root or a
	 * non-numeric value throws, and none of these are caught.
	 */
	public List<CategoryEntity> getCategorys(int parentId){
		List<CategoryEntity> mCategorys = null;
		SharedPreferences preferences = getSharedPreferences("Category", Context.MODE_PRIVATE); 
		String categorysStr = preferences.getString("CategorysInParent:" + parentId, null);
		if (categorysStr!=null && categorysStr.length()>0){
			mCategorys = new ArrayList<CategoryEntity>();
			JSONParser parser=new JSONParser();
			try {
				JSONArray categorysJson=(JSONArray)parser.parse(categorysStr);
				for (int i=0; i<categorysJson.size(); i++){
					JSONObject categoryJson=(JSONObject)categorysJson.get(i);
					CategoryEntity category = new CategoryEntity();
					category.id = Integer.parseInt( categoryJson.get("Id").toString());
					category.title = (String)categoryJson.get("Title");
					category.total = Integer.parseInt( categoryJson.get("Total").toString());
					category.hasChild = Boolean.parseBoolean(categoryJson.get("HasChild").toString());
					category.IconUrl = (String)categoryJson.get("IconUrl");
					category.version = Integer.parseInt(categoryJson.get("Version").toString());
					mCategorys.add(category);
				}
			} catch (ParseException e) {
				Utility.printStackTrace(e);
			}
		}
		
		return mCategorys;
	}
	
	/**
	 * The initial "stone" is overwritten by getDeviceId and restored only when that call returns
	 * null.
	 */
	public String getDeviceId_2() {
		String deviceId = "stone";
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		if (deviceId==null){
			deviceId = "stone";
		}
		return deviceId;

	}
	
	/**
	 * The key carries today's date in the default time zone as yyyyMMdd. On a new day a new key is
	 * read, which defaults to 0, so the count starts again without deleting older keys.
	 */
	public int getDownloadCount(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		int count = preferences.getInt("DownloadCount_"+simpleDateFormat.format(new Date()), 0);
		return count;
	}
	
	public int getDuration(){
		return duration;
	}
	
	/**
	 * Loads from the database only on the first call. Later calls return the same mutable list,
	 * which the add and remove methods change in place.
	 */
	public List<MediaEntity> getFavorites(){
		synchronized(favoriteLocker){
			if (favorites == null){
				DBPlayList playList = new DBPlayList(this);
				favorites = playList.getPlayListDetail(1);//favorite list id
				playList.close();
			}
			
			return favorites;
		}
	}
	
	/**
	 * The string resource is only the default. A "HttpServerHost" value saved in the default
	 * preferences takes precedence.
	 */
	public String getHttpServerHost(){
		String url = this.getApplicationContext().getString(R.string.HttpServerHost);
		LogUtil.i("url:"+url);
		
		return PreferenceManager.getDefaultSharedPreferences(this).getString("HttpServerHost", url);
	}
	
	public boolean getIsFromCategory(){
		return isFromCategory;
	}
	
	public int getLastPlaying(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		int lastPlaying = preferences.getInt("PlayinPosition", 0);
		return lastPlaying;
	}

	public MainTabs getMainTabs(){
		return mainTabs;
	}
	
	public String getMediaServerHost(){
		return PreferenceManager.getDefaultSharedPreferences(this).getString("MediaServerHost", "media-server.example");
	}
	
	/**
	 * Parses the same way as getCategorys: null when nothing is stored, an empty list on a
	 * ParseException, and uncaught exceptions on a missing or malformed field.
	 */
	public List<MediaEntity> getMedias(int categoryId){
		LogUtil.i("        sa.getMedias."+categoryId);
		List<MediaEntity> mMedias = null;
		SharedPreferences preferences = getSharedPreferences("Media", Context.MODE_PRIVATE); 
		String categorysStr = preferences.getString("MediasInCategory:" + categoryId, null);
		if (categorysStr!=null && categorysStr.length()>0){
			mMedias = new ArrayList<MediaEntity>();
			JSONParser parser=new JSONParser();
			try {
				JSONArray mediasJson=(JSONArray)parser.parse(categorysStr);
				for (int i=0; i<mediasJson.size(); i++){
					JSONObject mediaJson=(JSONObject)mediasJson.get(i);
					MediaEntity media = new MediaEntity();
					media.id = Integer.parseInt( mediaJson.get("Id").toString());
					media.title = (String)mediaJson.get("Title");
					media.format = (String)mediaJson.get("Format");
					media.size = Integer.parseInt( mediaJson.get("Size").toString());
					media.duration = Integer.parseInt( mediaJson.get("Duration").toString());
					media.url = (String)mediaJson.get("Url");
					mMedias.add(media);
				}
			} catch (ParseException e) {
				Utility.printStackTrace(e);
			}
		}
		
		return mMedias;
	}

	/**
	 * Created on first use and reused afterwards, so the playlist and listener it holds stay
	 * shared. Creation is not synchronized.
	 */
	public PlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null) 
			mIntentPlayerEngine = new IntentPlayerEngine();
		return mIntentPlayerEngine;
	}
	
	public PlayerEngineListener getPlayerEngineListener() {
		return mPlayerEngineListener;
	}
	
	public int getPlayingCategory(){
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("PlayingCategory", 0);
	}

	/**
	 * The fixed name is returned until setPlayingCategoryName stores one.
	 */
	public String getPlayingCategoryName(){
		return PreferenceManager.getDefaultSharedPreferences(this).getString("PlayingCategoryName", "乖宝宝儿歌");
	}
	
	public Playlist getPlaylist() {
		return mPlaylist;
	}
	
	/**
	 * Falls back to "0.0.0" if the app's own package cannot be found.
	 */
	public String getVersion(){
		PackageManager packageManager = this.getPackageManager();
		String v = "0.0.0";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName() , 0);
			v = packInfo.versionName;//程序的版本名
		} catch (NameNotFoundException e) {
			Utility.printStackTrace(e);
		}
		return v;
	}
	
	/**
	 * Falls back to 1000 on the same lookup failure.
	 */
	public int getVersionCode(){
		PackageManager packageManager = this.getPackageManager();
		int v = 1000;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName() , 0);
			v = packInfo.versionCode;//程序的版本号
		} catch (NameNotFoundException e) {
			Utility.printStackTrace(e);
		}
		return v;
	}
	
	public Welcome getWelcome(){
		return welcome;
	}
	
	public boolean isDebug(){
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Debug", false);
	}
	
	/**
	 * The start hour is inclusive and the end hour exclusive. With 19 and 22, 21:30 gives true and
	 * 22:00 gives false.
	 */
	public boolean isFastigiumRange(){
		Calendar mCalendar = Calendar.getInstance();
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);	
		return hour >= FastigiumRangeBegin && hour < FastigiumRangeEnd;
	}
	
	/**
	 * Linear scan that compares ids only. A list with duplicate entries still answers correctly.
	 */
	public boolean isFavorite(int mid){
		synchronized(favoriteLocker){
			List<MediaEntity> fas = getFavorites();
			for (int i=0; i<fas.size(); i++){
				if (fas.get(i).id == mid)
					return true;
			}
			return false;
		}
	}

	/**
	 * Utility.debug is read from preferences before instance is published. Code that runs earlier
	 * in this method cannot use getInstance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("=======================================\napp is created11.");		
		Utility.println("=======================================\napp is created2.");
		
		try {
			String rootDir = "";
			System.out.println( "dir=."+rootDir);
		} catch (Exception e) {
			Utility.println("created app root dir error: ," + e.getMessage());
			e.printStackTrace();
		}

		Utility.debug = isDebug();
		
		instance = this;
	}
	
	
	/**
	 * Removes only the first entry with a matching id, and writes to the database only when one is
	 * found. An unknown id changes nothing.
	 */
	public void removeFavorite(int mid){
		synchronized(favoriteLocker){
			List<MediaEntity> fas = getFavorites();
			for (int i=0; i<fas.size(); i++){
				if (fas.get(i).id == mid){
					fas.remove(i);
			
					int[] medias = new int[1];
					medias[0] = mid;
					DBPlayList playList = new DBPlayList(this);
					playList.removeFromList(1, medias);//favorite list id
					playList.close();
					
					break;
				}
			}
		}
	}
	
	/**
	 * Stores the JSON text unparsed, and commit writes synchronously. An empty string is later
	 * read back as null by getCategorys.
	 */
	public void saveCategorys(int parentId, String categorys){
		SharedPreferences preferences = getSharedPreferences("Category", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = preferences.edit();//获取编辑器 
		editor.putString("CategorysInParent:" + parentId, categorys);
		editor.commit();
	}
	
	/**
	 * Counterpart of getMedias. The same empty-string rule applies.
	 */
	public void saveMedias(int categoryId, String medias){
		SharedPreferences preferences = getSharedPreferences("Media", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = preferences.edit();//获取编辑器 
		editor.putString("MediasInCategory:" + categoryId, medias);
		editor.commit();
	}	
	
	/**
	 * Writes the key that getCategoryVersion reads.
	 */
	public void setCategoryVersion(int categoryId, int version){
		SharedPreferences preferences = getSharedPreferences("Category", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = preferences.edit();//获取编辑器 
		editor.putInt("CategoryVersion:" + categoryId, version);
		editor.commit();
	}	
	
	
	
	/**
	 * Passing null puts the front end back into intent mode.
	 */
	public void setConcretePlayerEngine(PlayerEngine playerEngine){
		this.mServicePlayerEngine = playerEngine;
	}
	
	public void setDebug(boolean bool){
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = share.edit();//获取编辑器 
		editor.putBoolean("Debug", bool);
		editor.commit();
	}
	
	public void setDuration(int d){
		duration = d;
	}
	
	public void setIsFromCategory(boolean bool){
		isFromCategory = bool;
	}
	
	public void setLastPlaying(int lastPlaying){
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = share.edit();//获取编辑器 
		editor.putInt("PlayinPosition", lastPlaying);
		editor.commit();
	}
	
	public void setMainTabs(MainTabs mainTabs){
		this.mainTabs = mainTabs;
	}
	
	public void setMediaServerHost(String mediaServerHost){
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = share.edit();//获取编辑器 
		editor.putString("MediaServerHost", mediaServerHost);
		editor.commit();
	}
	
	/**
	 * Routed through the front end, so the listener is stored there and a "bind_listener" action
	 * can be sent to PlayerService.
	 */
	public void setPlayerEngineListener(PlayerEngineListener listener) {
		getPlayerEngineInterface().setListener(listener);
	}
	
	
	public void setPlayingCategory(int categoryId){
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = share.edit();//获取编辑器 
		editor.putInt("PlayingCategory", categoryId);
		editor.commit();
	}

	public void setPlayingCategoryName(String categoryName){
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = share.edit();//获取编辑器 
		editor.putString("PlayingCategoryName", categoryName);
		editor.commit();
	}
	
	public void setWelcome(Welcome welcome){
		this.welcome = welcome;
	}
	
	/**
	 * Reads today's count and writes it back plus one, so 3 becomes 4 under the same date key.
	 */
	public void updateDownloadCount(){
		int count = getDownloadCount();
		count++;
		
		Utility.println("updateDownloadCount:"+count);
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = share.edit();//获取编辑器 
		editor.putInt("DownloadCount_"+simpleDateFormat.format(new Date()), count);
		editor.commit();
	}
	
	/**
	 * Mirrors the offline setting in Utility, not the service engine's useProxy.
	 */
	public boolean useProxy() {
		return Utility.getEnableOffLine(this);
	}
	
	/**
	 * Front end for playback. While a service engine is attached, calls are forwarded to it.
	 * Otherwise play, next, prev and stop start PlayerService with an action string, pause, seek and
	 * skip are dropped, and queries return 0, false or null.
	 */
	private class IntentPlayerEngine implements PlayerEngine {
		
		/**
		 * Gives the attached engine the remembered playlist only when it has none. A playlist
		 * opened before the engine attached is therefore used by the next play, next or prev.
		 */
		private void playlistCheck() {
			if (mServicePlayerEngine != null && mServicePlayerEngine.getPlaylist() == null && mPlaylist != null) {
				mServicePlayerEngine.openPlaylist(mPlaylist);
			}
		}
		
		/**
		 * The action string is the only data sent. PlayerService is expected to act on "play",
		 * "next", "prev", "stop" and "bind_listener".
		 */
		private void startAction(String action) {
			Intent intent = new Intent(StoryApplication.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);	
		}
		
		@Override
		public int getCurrSeconds() {
			if (mServicePlayerEngine == null) return 0;
			return mServicePlayerEngine.getCurrSeconds();
		}

		/**
		 * Returns the playlist remembered here, not the one the service engine holds.
		 */
		@Override
		public Playlist getPlaylist() {
			return mPlaylist;
		}
		
		@Override
		public int getProxyPort() {
			if (mServicePlayerEngine == null) return 0;
			return mServicePlayerEngine.getProxyPort();
		}

		@Override
		public StreamProxy getProxyServer() {
			if (mServicePlayerEngine == null) return null;
			return mServicePlayerEngine.getProxyServer();
		}
		
		@Override
		public boolean isPlaying() {
			if (mServicePlayerEngine == null) return false;
			return mServicePlayerEngine.isPlaying();
		}
		
		@Override
		public boolean isPlayingLocal() {
			if (mServicePlayerEngine == null) return false;
			return mServicePlayerEngine.isPlayingLocal();			
		}

		@Override
		public void next() {
			if (mServicePlayerEngine != null) { 
				playlistCheck();
				mServicePlayerEngine.next();
			}
			else startAction("next");
		}

		@Override 
		public void openPlaylist(Playlist playlist) {
			mPlaylist = playlist;
			if (mServicePlayerEngine != null) mServicePlayerEngine.openPlaylist(playlist);
		}

		@Override
		public void pause() {
			if (mServicePlayerEngine != null) mServicePlayerEngine.pause();
		}
		
		@Override
		public void play() {
			if (mServicePlayerEngine != null) { 
				playlistCheck();
				mServicePlayerEngine.play();
			}
			else startAction("play");
		}

		@Override
		public void prev() {
			if (mServicePlayerEngine != null) {
				playlistCheck();
				mServicePlayerEngine.prev();
			}
			else startAction("prev");
		}

		@Override
		public void seekTo(int position) {
			if (mServicePlayerEngine != null)  
				mServicePlayerEngine.seekTo(position);
		}
 
		/**
		 * Stores the listener, then starts the service when an engine is attached or the listener
		 * is non-null. Clearing it with no engine attached sends nothing.
		 */
		@Override
		public void setListener(PlayerEngineListener listener) {
			mPlayerEngineListener = listener;
			if (mServicePlayerEngine != null || mPlayerEngineListener != null) 
				startAction("bind_listener");
		}
		
		@Override
		public void setProxyServer(StreamProxy proxyService) {
			if (mServicePlayerEngine != null)  
				mServicePlayerEngine.setProxyServer(proxyService);
		}
		
		@Override
		public void skipTo(int position) {
			if (mServicePlayerEngine != null) mServicePlayerEngine.skipTo(position);
		}
		
		/**
		 * Unlike play, next and prev, no playlistCheck is run before stopping.
		 */
		@Override
		public void stop() {
			// Forwarded to an attached service engine; the intent goes out only when none is attached.
			if (mServicePlayerEngine != null) mServicePlayerEngine.stop();
			else startAction("stop");
		}
		
		@Override
		public boolean useProxy() {
			if (mServicePlayerEngine == null) return false;
			return mServicePlayerEngine.useProxy();
		}
	}; 
	
}
