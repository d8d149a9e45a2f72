/*
 * Lets the user browse a tree of story categories in a grid and, at a category with no children, a
 * list of stories to play. Each level's data comes from the HTTP server on a background task or
 * from the application's cache. Every level shown is pushed onto a stack of id and name pairs,
 * which the Back button pops to go up the tree. The grid and the list are swapped so that only one
 * is visible at a time. Tapping a story hands a playlist of the whole visible list to the
 * application's player engine and switches the parent tab activity to its playing tab.
 */
package com.brivito.bbstory.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivito.bbstory.control.RequestPacket;
import com.brivito.bbstory.control.ResponseHandler;
import com.brivito.bbstory.control.ResponsePacket;
import com.brivito.bbstory.control.ServerException;
import com.brivito.bbstory.control.TransServer;
import com.brivito.bbstory.model.CategoryEntity;
import com.brivito.bbstory.model.MediaEntity;
import com.brivito.bbstory.model.Playlist;
import com.brivito.bbstory.model.ResponseError;
import com.brivito.bbstory.util.FileUtils;
import com.brivito.bbstory.util.LogUtil;
import com.brivito.bbstory.util.StringUtils;
import com.brivito.bbstory.util.Utility;
import com.mutouren.efpjlh.qy.Zhlc;
import com.mutouren.guaierge.R;
import com.qq.e.ads.WindUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The story click casts getParent() to MainTabs, so this activity must run as a child of that tab
 * activity.
 */
public class TabCategory extends Activity implements View.OnClickListener
{

	/**
	 * Each task field holds the most recent request of its kind. Starting a new request cancels
	 * the old one if it is still running. AsyncTask does not call onPostExecute for a cancelled
	 * task, so an earlier tap's response never rebinds the views.
	 */
	AsyncTaskRequestCategorys asyncTaskRequest = null;
	AsyncTaskRequestMedias asyncTaskRequestMedias = null;

	/**
	 * Besides showing the current level's name, labTitle carries that level's category id as its
	 * tag. The story click reads the id back from there.
	 */
	private TextView labTitle;
	private Button btnBack;
	private Button btnSearch;
	private EditText txtKeyword;
	private ListView list;
	private GridView grdView = null;	
	private StoryApplication app;;
	/**
	 * Each entry is {category id as a decimal string, title}, ordered from the root upward.
	 * pushStack keeps ids unique, so showing a level that is already on the stack does not add it
	 * again.
	 */
	private Stack<String[]> comeBackPaths = new Stack<String[]>();
	
	/**
	 * super.onBackPressed is not called, so the system Back key does not finish this activity.
	 * Whatever happens is left to Zhlc.onBackPressed.
	 */
	@Override
	public void onBackPressed()
	{
		Zhlc.onBackPressed(this);
		
	}
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogUtil.d("xt-debug", "TabCategory1"+new Date());
		app  = StoryApplication.getInstance();
		
		setContentView(R.layout.tabcategory);
		// initView looks up views by id, so it has to run after setContentView has inflated the
		// layout.
		initView();
		
		LogUtil.d("xt-debug", "TabCategory2"+new Date());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		WindUtil.ProcessAd(this);
		// The root category level is rebuilt on every resume, so returning to this tab always
		// shows the top level, and the Back stack starts again from it.
		comeBackPaths.clear();
		// The root level is id 0, the only id for which gotoShowCategorys uses the cached list
		// without a request.
		gotoShowCategorys(0, getString(R.string.tab_category_title));
	}

	private void initView()
	{
		labTitle = (TextView) findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		ImageView bird = (ImageView)findViewById(R.id.btnBird);
		bird.setOnClickListener(this);
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		grdView = (GridView) findViewById(R.id.gridView1);
		// A tapped category opens the next category level when hasChild is set, and otherwise
		// opens its story list.
		grdView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				LogUtil.i("grdView.onclick:"+pos);  
				// CategoryAdapter.getItem returns null for a position past the end of its list.
				CategoryEntity localCategoryEntity = (CategoryEntity)parent.getAdapter().getItem(pos);
				if (localCategoryEntity != null){
					LogUtil.i("grdView.localCategoryEntity:"+ localCategoryEntity.title+",haschild="+localCategoryEntity.hasChild);
				}else{
					LogUtil.i("grdView.localCategoryEntity:null");
				}
				if(localCategoryEntity.hasChild){
					gotoShowCategorys(localCategoryEntity.id, localCategoryEntity.title);
				}else{
					gotoShowMedias(localCategoryEntity.id, localCategoryEntity.title);
				}
			}
		});
		
		list = (ListView) findViewById(R.id.listView1);
		// Tapping a story starts playback of the list being shown and then moves to the playing
		// tab.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// The adapter position is offset by the list's header view count to find the
				// tapped story. That story's duration is stored on the application further down.
				MediaEntity localMediaEntity = (MediaEntity)parent.getAdapter().getItem(pos-list.getHeaderViewsCount());
				// The playlist is built from the adapter's whole backing list, so the player gets
				// every story of the category, not only the tapped one.
				Playlist loadList = new Playlist(((MediaAdapter)parent.getAdapter()).getAllItem());
				loadList.select(pos);
				app.getPlayerEngineInterface().openPlaylist(loadList);
				app.getPlayerEngineInterface().play();
				// The category id comes from labTitle's tag and the name from its text.
				// bindMediasData sets both when it shows this list.
				app.setPlayingCategory((Integer) labTitle.getTag());
				app.setPlayingCategoryName(labTitle.getText().toString());	
				app.setLastPlaying(pos);
				app.setIsFromCategory(true);
				app.setDuration(localMediaEntity.duration);
				((MainTabs)getParent()).switchTab(R.id.radio_playing);
			}
			
		});
		
	}

	@Override
	public void onClick(View v){
		Intent intent;
		switch (v.getId())
		{
			case R.id.btnBack:
				
				printStack("back0", comeBackPaths);
				// With nothing on the stack, Back hides itself and calls WindUtil.dialog instead
				// of going up a level.
				if (comeBackPaths.isEmpty()){
					btnBack.setVisibility(View.GONE);
					WindUtil.dialog(this, R.drawable.icon);
				}else{
					// The current level is popped, and the entry below it is shown again. Example:
					// with the stack [root, A, S] while showing story list S, Back pops S and
					// re-shows A. Showing A pushes nothing new, since A is already on the stack.
					comeBackPaths.pop();
					// If the popped entry was the only one, the root entry is pushed back without
					// rebinding the views, so the next Back press still has a level to pop.
					if (comeBackPaths.isEmpty()) {
						WindUtil.dialog(this, R.drawable.icon);
						pushStack(0, getString(R.string.tab_category_title));
					}else {
						String [] top = comeBackPaths.get(comeBackPaths.size()-1);
						gotoShowCategorys(Integer.parseInt(top[0]), top[1]);
					}	
				}
				
				break;
			case R.id.btnBird:
				startActivity(new Intent(this, AppsUnion.class));
				break;
			// Only btnSearch reaches this branch, since it is the one registered view with no case
			// of its own.
			default:
				//搜索
				if (txtKeyword.getText().length() > 0){
					intent = new Intent(this, TabSearch.class);
					intent.putExtra("Keyword", txtKeyword.getText().toString());
					// With FLAG_ACTIVITY_CLEAR_TOP, an instance of TabSearch that is already in
					// the task gets the new keyword, and the activities above it are closed.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					// An empty keyword marks the field with an error and starts nothing.
					txtKeyword.setError(getString(R.string.alert_miss_input));
				}
				break;
		}
	}

	/**
	 * Only the root (cid 0) is served from the application cache. Other levels are always
	 * requested with version 0, which also makes requestCategorys show the wait dialog. For the
	 * root, a cached list is bound at once with no network call. With no cached root list, a
	 * request is sent with the cached version number.
	 */
	private void gotoShowCategorys(int cid, String cname){
		
		LogUtil.i(" gotoShowCategorys.."+cid); 

		//显示下一级分类列表
		//从缓存中获取分类版本号
		List<CategoryEntity> localList = null;
		
		int localVersion = app.getCategoryVersion(cid);
		
		if( cid == 0){
			// Back is hidden first. It becomes visible again only when a cached root list is
			// bound; bindData itself leaves it as it is.
			btnBack.setVisibility(View.GONE);
			localList = app.getCategorys(cid);
			 LogUtil.i(" gotoShowCategorys.localList."+ localList); 
			if (localList == null) {
				requestCategorys(cid, cname, localVersion);
			} else {
			bindData(cid,cname,localList);
			btnBack.setVisibility(View.VISIBLE);
			}			
		}else{
			btnBack.setVisibility(View.VISIBLE);
			requestCategorys(cid, cname, 0);
		}	

	}

	/**
	 * A cached story list is bound at once without a request. Otherwise the list is requested with
	 * the category's cached version, and the wait dialog appears only when that version is 0 or
	 * less.
	 */
	private void gotoShowMedias(int cid, String cname){
		//显示分类下的媒体列表
		//从缓存中获取分类版本号
		List<MediaEntity> localList = app.getMedias(cid);
		if (localList == null){
			int localVersion = app.getCategoryVersion(cid);
			requestMedias(cid, cname, localVersion);
		}else{
			bindMediasData(cid,cname,localList);
			app.getCategoryVersion(cid);
		}
	}
	
	/**
	 * The task keeps the category id and name it was created for, so its result is bound and
	 * cached under that category even if the user has moved on.
	 */
	class AsyncTaskRequestMedias extends
			AsyncTask<RequestPacket, Void, ResponsePacket>
	{
		int cid;
		String cname;
		public AsyncTaskRequestMedias(int cid, String cname){
			super();
			this.cid =cid;
			this.cname =cname;
		}
		@Override
		protected ResponsePacket doInBackground(RequestPacket... params)
		{
			// Only the first packet passed to execute is used.
			RequestPacket requestPacket = params[0];
			final ResponsePacket responsePacket = new ResponsePacket();
			String host = StoryApplication.getInstance().getHttpServerHost();
			TransServer server = new TransServer(host);
			// The handler fills in the same responsePacket that doInBackground returns, and that
			// packet reaches onPostExecute.
			server.request(requestPacket, new ResponseHandler(){

				@Override
				public void onError(Object sender, RequestPacket request, Exception ex)
				{
					// The check needs the exact class. Any subclass of ServerException is reported
					// as a network error.
					if (ex.getClass().equals(ServerException.class)){
						responsePacket.Error = new ResponseError();
						responsePacket.Error.Code = R.string.error_ServerErr;
						responsePacket.Error.Message = getString(R.string.error_ServerErr);
					}else{
						responsePacket.Error = new ResponseError();
						responsePacket.Error.Message = getString(R.string.error_NetWorkErr);
						responsePacket.Error.Code = R.string.error_NetWorkErr;
					}		
				}

				@Override
				public void onReceive(Object sender, RequestPacket request, String jsonString)
				{
					// ResponseError.parseJson decides whether the body is an error reply. A null
					// result means the body is data.
					responsePacket.Error = ResponseError.parseJson(jsonString);
					LogUtil.i("AsyncTaskRequestMedias,onReceive.localResponsePacket.Error :"+responsePacket.Error);
					if (responsePacket.Error == null)
					{
						responsePacket.ResponseHTML = jsonString;
						// A blank body is kept as ResponseHTML and produces no Result.
						// onPostExecute reads this as "the cached copy is current".
						if (jsonString.trim().length() > 0)
						{
							JSONParser parser = new JSONParser();							
							Object obj;
							try
							{
								obj = parser.parse(responsePacket.ResponseHTML);
								JSONObject jObject = (JSONObject) obj;
								// The body has to be an object with a numeric Version and an Items
								// array. Each item needs Id, Title, Format, Size, Duration and
								// Url.
								int version = Integer.parseInt(jObject.get("Version").toString());
								app.setCategoryVersion(cid, version);
								JSONArray jArray = (JSONArray) jObject.get("Items");
								List<MediaEntity> list = new ArrayList<MediaEntity>();
								for (int i=0; i<jArray.size(); i++){
									JSONObject item =  (JSONObject)jArray.get(i);
									MediaEntity mediaEntity = new MediaEntity();
									mediaEntity.id = Integer.parseInt(item.get("Id").toString());
									mediaEntity.title = (String)item.get("Title");
									mediaEntity.format = (String)item.get("Format");
									mediaEntity.size = Integer.parseInt(item.get("Size").toString());
									mediaEntity.duration = Integer.parseInt(item.get("Duration").toString());
									mediaEntity.url = (String)item.get("Url");
									list.add(mediaEntity);
								}
								// The raw Items array is cached as JSON text under the category
								// id.
								app.saveMedias(cid, jArray.toJSONString());
								responsePacket.Result = list;
							}
							catch (ParseException e)
							{
								// Only a JSON syntax error becomes the parse-failure error here.
								Utility.printStackTrace(e);
								responsePacket.Error = new ResponseError();
								responsePacket.Error.Code = R.string.error_parsejson_fail;
								responsePacket.Error.Message = getString(R.string.error_parsejson_fail);
							}
						}
					}
				}
				
			});
			
			return responsePacket;
		}

		@Override
		protected void onCancelled()
		{
			// Cancelling replaces onPostExecute with this callback, so a cancelled request neither
			// binds its result nor dismisses the wait dialog from here.
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ResponsePacket responsePacket)
		{

			// This runs on the UI thread with three outcomes: an error toast; a blank body, which
			// leaves the current views alone; or a fresh list, which is shuffled and bound. The
			// wait dialog is dismissed in all three.
			if (responsePacket.Error != null)
			{
				Utility.showToast(TabCategory.this, responsePacket.Error.Message, Toast.LENGTH_LONG);
				
			}
			else
			{
				//运行本地现有版本
				if (responsePacket.ResponseHTML.trim().length() <= 0){
					Utility.println("local medias is the last version");
				}else{
					//解析新版本
					List<MediaEntity> list = (List<MediaEntity>)responsePacket.Result;
					Collections.shuffle(list);//每次运行随机顺序
					if (list != null)
					{
						LogUtil.i("AsyncTaskRequestMedias,onReceive.onPostExecute.   ");
						bindMediasData(cid, cname, list);
					}
					else
					{
						Utility.showToast(TabCategory.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
					}
				}


			}
			Utility.cancelWaitDialog();
		}
		
	}
	
	/**
	 * Example: requestMedias(12, name, 3) sends GetStorysWithNewVersion with the arguments [12,
	 * 3], in that order, and shows no wait dialog because 3 is positive.
	 */
	private void requestMedias(int cid, String cname, int version){
		if (asyncTaskRequestMedias != null){
			AsyncTask.Status asyncStatus = asyncTaskRequestMedias.getStatus();
			if (asyncStatus.equals(AsyncTask.Status.RUNNING)){
				// cancel(true) also allows the worker thread to be interrupted.
				asyncTaskRequestMedias.cancel(true);
			}
		}
		asyncTaskRequestMedias = new AsyncTaskRequestMedias(cid, cname);
		if (version <=0){
		Utility.showWaitDialog(TabCategory.this, R.string.alert_wait, asyncTaskRequestMedias);		
		}
		RequestPacket requestPacket = new RequestPacket();
		requestPacket.action = "GetStorysWithNewVersion";
		requestPacket.addArgument(cid);
		requestPacket.addArgument(version);			
		asyncTaskRequestMedias.execute(requestPacket);	
	}
	
	/**
	 * This task works like the story task, but it parses category items and binds them to the
	 * grid.
	 */
	class AsyncTaskRequestCategorys extends
			AsyncTask<RequestPacket, Void, ResponsePacket>
	{
		int cid;
		String cname;
		public AsyncTaskRequestCategorys(int cid, String cname){
			super();
			this.cid =cid;
			this.cname =cname;
		}
		@Override
		protected ResponsePacket doInBackground(RequestPacket... params)
		{
			RequestPacket requestPacket = params[0];
			final ResponsePacket responsePacket = new ResponsePacket();
			String host = StoryApplication.getInstance().getHttpServerHost();
			TransServer server = new TransServer(host);
			server.request(requestPacket, new ResponseHandler(){

				@Override
				public void onError(Object sender, RequestPacket request, Exception ex)
				{
					responsePacket.Error = new ResponseError();
					if (ex.getClass().equals(ServerException.class)){
						responsePacket.Error.Code = R.string.error_ServerErr;
						responsePacket.Error.Message = getString(R.string.error_ServerErr);
					}else{
						responsePacket.Error.Message = getString(R.string.error_NetWorkErr);
						responsePacket.Error.Code = R.string.error_NetWorkErr;
					}		
				}
				
				@Override
				public void onReceive(Object sender, RequestPacket request, String jsonString)
				{
					responsePacket.Error = ResponseError.parseJson(jsonString);
					if (responsePacket.Error == null )
					{
						responsePacket.ResponseHTML = jsonString;
						if (responsePacket.ResponseHTML.trim().length() > 0)
						{
							JSONParser parser = new JSONParser();							
							Object obj;
							try
							{
								obj = parser.parse(responsePacket.ResponseHTML);
								JSONObject jObject = (JSONObject) obj;
								int version = Integer.parseInt(jObject.get("Version").toString());
								app.setCategoryVersion(cid, version);
								JSONArray jArray = (JSONArray) jObject.get("Items");
								List<CategoryEntity> list = new ArrayList<CategoryEntity>();
								for (int i=0; i<jArray.size(); i++){
									JSONObject item =  (JSONObject)jArray.get(i);
									CategoryEntity categoryEntity = new CategoryEntity();
									categoryEntity.id = Integer.parseInt(item.get("Id").toString());
									categoryEntity.title = (String)item.get("Title");
									categoryEntity.total = Integer.parseInt(item.get("Total").toString());
									// Boolean.parseBoolean gives false for any text other than
									// "true" in any case. Such an item is treated as a leaf, and
									// tapping it opens a story list.
									categoryEntity.hasChild = Boolean.parseBoolean(item.get("HasChild").toString());
									categoryEntity.IconUrl = (String) item.get("IconUrl");
									if (categoryEntity.IconUrl != null && categoryEntity.IconUrl.length() > 2 && !categoryEntity.IconUrl.startsWith("http://"))
									{
										categoryEntity.IconUrl = "http://"
												+ StoryApplication.getInstance().getHttpServerHost().replace("/babyServer", "")
										+ "/upfiles/catapics/" + categoryEntity.IconUrl;
									}
									categoryEntity.version = Integer.parseInt(item.get("Version").toString());
									list.add(categoryEntity);
								}
								// The raw Items array is cached, not the rewritten entries. Cached
								// icon names therefore stay relative, and CategoryAdapter handles
								// that case.
								app.saveCategorys(cid, jArray.toJSONString());
								responsePacket.Result = list;
							}
							catch (ParseException e)
							{
								Utility.printStackTrace(e);
								responsePacket.Error = new ResponseError();
								responsePacket.Error.Code = R.string.error_parsejson_fail;
								responsePacket.Error.Message = getString(R.string.error_parsejson_fail);
							}
						}

					}
				}
				
			});
			
			return responsePacket;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ResponsePacket responsePacket)
		{

			if (responsePacket.Error != null)
			{
				Utility.showToast(TabCategory.this, responsePacket.Error.Message, Toast.LENGTH_LONG);
			}
			else
			{
				//运行本地现有版本
				if (responsePacket.ResponseHTML.trim().length() <= 0){
					Utility.println("local is the last version");
				}else{
					List<CategoryEntity> list = (List<CategoryEntity>)responsePacket.Result;
					Collections.shuffle(list);//每次运行随机顺序
					if (list != null)
					{
						bindData(cid, cname, list);
					}
					else
					{
						Utility.showToast(TabCategory.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
					}
				}


			}
			Utility.cancelWaitDialog();
		}
		
	}
	
	/**
	 * This works like requestMedias but sends GetStoryCategorysWithNewVersion. A version of 0 or
	 * less means the caller has no usable copy, so the blocking wait dialog is shown.
	 */
	private void requestCategorys(int cid, String cname, int version)
	{
		 LogUtil.i(" requestCategorys."+cid+","+cname+","+version); 
		if (asyncTaskRequest != null)
		{
			AsyncTask.Status asyncStatus = asyncTaskRequest.getStatus();
			if (asyncStatus.equals(AsyncTask.Status.RUNNING))
			{
				asyncTaskRequest.cancel(true);
			}
		}
		asyncTaskRequest = new AsyncTaskRequestCategorys(cid, cname);
		if (version <=0 ){
			Utility.showWaitDialog(TabCategory.this, R.string.alert_wait, asyncTaskRequest);
		}
		RequestPacket requestPacket = new RequestPacket();
		requestPacket.action = "GetStoryCategorysWithNewVersion";
		requestPacket.addArgument(cid);
		requestPacket.addArgument(version);		
		asyncTaskRequest.execute(requestPacket);		 
	}
	
	/**
	 * Shows a story list: it sets the title and id tag, records the level on the back stack, shows
	 * the list and hides the grid. The adapter is created on first use; later lists are swapped in
	 * with reload and a change notification.
	 */
	private void bindMediasData(int cid,String cname,List<MediaEntity> medias){
		 if(medias != null){
			 LogUtil.i("bindMediasData.medias=" +medias.size());
		 }else{
			 LogUtil.i("bindMediasData.medias=" +"null");
		 }
		 MediaAdapter localMediaAdapter;
	      labTitle.setText(cname);
	      labTitle.setTag(cid);
	      pushStack(cid,cname);
	      printStack("bindMediasData",comeBackPaths);
          list.setVisibility(View.VISIBLE);
          grdView.setVisibility(View.GONE);
          localMediaAdapter = (MediaAdapter) list.getAdapter();
		if (localMediaAdapter == null)
		{
			LogUtil.i("bindMediasData.new localMediaAdapter");
			localMediaAdapter = new MediaAdapter(medias);
			list.setAdapter(localMediaAdapter);			
		}
		else
		{
			LogUtil.i("bindMediasData.new localMediaAdapter.notifyDataSetChanged()");
			localMediaAdapter.reload(medias);
			localMediaAdapter.notifyDataSetChanged();
		}
		// This scrolls back to the first story, so a new list does not open at the previous list's
		// scroll position.
		if (localMediaAdapter.getCount() > 0){
			list.setSelection(0);
		}	
					btnBack.setVisibility(View.VISIBLE);

	}
	
    /**
     * Shows a category level the same way bindMediasData shows stories, but in the grid with the
     * list hidden. Back button visibility is left to the caller.
     */
    private void bindData(int cid,String cname,List<CategoryEntity> categorys){
		if(categorys != null){
			LogUtil.i(" bindData..categorys.size="+categorys.size()); 
		}else{
			LogUtil.i(" bindData..categorys.size="+"null"); 
		}
        CategoryAdapter localCategoryAdapter;
	      labTitle.setText(cname);
	      labTitle.setTag(cid);
	      pushStack(cid,cname);
	      printStack("bindData",comeBackPaths);
          list.setVisibility(View.GONE);
          grdView.setVisibility(View.VISIBLE);
          localCategoryAdapter = (CategoryAdapter) grdView.getAdapter();
		if (localCategoryAdapter == null)
		{
			LogUtil.i(" bindData.setAdapter."); 
			localCategoryAdapter = new CategoryAdapter(categorys);
			grdView.setAdapter(localCategoryAdapter);	
		}
		else
		{
			LogUtil.i(" bindData.reload."); 
			localCategoryAdapter.reload(categorys);
			localCategoryAdapter.notifyDataSetChanged();
		}
		if (localCategoryAdapter.getCount() > 0){
			grdView.setSelection(0);
		}		

	}
    
    /**
     * This is a linear scan that compares ids as strings. A matching id returns without pushing,
     * even if the name differs. Example: ids ["0","5"] stay the same when 5 is pushed, and become
     * ["0","5","7"] when 7 is pushed.
     */
    private void pushStack(int cid, String cname){
    	  for(int i=0; i<comeBackPaths.size();i++){
      		String[] paths = comeBackPaths.get(i);
      		if (paths[0].equals(String.valueOf(cid))){
     			return;
      		}
      	}
  		String [] localPath = new String[]{String.valueOf(cid),cname};
  		this.comeBackPaths.push(localPath);
    }
	
	/**
	 * Logs the titles from the root upward, each followed by "->". Example: "back0:Root->A->".
	 */
	private void printStack(String tag, Stack<String[]> stack){
		    StringBuilder stringBuilder = new StringBuilder();

        	for(int i=0; i<stack.size();i++){
        		String[] paths = stack.get(i);
          		stringBuilder.append(paths[1]+"->");
	    	}
        	Utility.println(tag+":"+stringBuilder.toString());
	}
	
	/**
	 * The adapter keeps the caller's list by reference. addItem, removeItem and clear change that
	 * list, and reload replaces it. Callers must call notifyDataSetChanged afterwards, as bindData
	 * does.
	 */
	protected class CategoryAdapter extends BaseAdapter
	{

		private LayoutInflater inflater;

		private List<CategoryEntity> list;

		public CategoryAdapter(List<CategoryEntity> list)
		{
			super();
			inflater = getLayoutInflater();
			this.list = list;
		}

		public void addItem(CategoryEntity localCategoryEntity)
		{
			this.list.add(localCategoryEntity);
		}

		public void clear()
		{
			this.list.clear();
		}

		public List<CategoryEntity> getAllItem()
		{
			return this.list;
		}

		@Override
		public int getCount()
		{
			return this.list == null ? 0 : this.list.size();
		}

		@Override
		public Object getItem(int position)
		{
			// A position past the end returns null instead of throwing.
			return (position < this.list.size()) ? this.list.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Views are looked up once per inflated row and kept in a ViewHolder in the row's tag.
			// Recycled rows reuse them.
			final CategoryEntity curItem = this.list.get(position);
			   LogUtil.i("CategoryAdapter.getview..");
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_category, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
				holder.imgIcon = (AutoImageView) convertView.findViewById(R.id.imgIcon);
				// The download listener is attached once per inflated image view. When a download
				// reports isDownloaded as false, the whole grid is redrawn.
				if (holder.imgIcon.getOnImageDownloadedListener() == null)
				{
					holder.imgIcon.setOnImageDownloadedListener(new OnImageDownloadedListener(){

                   
						@Override
						public void OnImageDownloaded(String imageUrl, String localPath, boolean isDownloaded)
						{
							//图片下载完成
							if (!isDownloaded)
							{
								notifyDataSetChanged();
							}
						}
					
					});
				}
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

	
			
			LogUtil.i("localCategoryEntity.IconUrl ="+curItem.IconUrl);
			// Every branch sets an image because rows are recycled. If a branch skipped it, the
			// row would keep the icon of the category it showed before.
			if (curItem.IconUrl != null && curItem.IconUrl.length() >= 1){
				if(!curItem.IconUrl.startsWith("http://")){//本地存的url根path	
					holder.imgIcon.setImageSrc(Utility.PIC_CACHE_DIR+"/"+curItem.IconUrl);
				}else{//服务端过来的URL
					holder.imgIcon.setUrl(curItem.IconUrl);
					holder.imgIcon.autoDownload();
				}
			}else{
				holder.imgIcon.setImageResource(R.drawable.icon_category1);
			}
			
			holder.labTitle.setText(curItem.title);
			return convertView;
		}

		public void reload(List<CategoryEntity> list)
		{
			this.list = list;
		}

		public void removeItem(int position)
		{
			this.list.remove(position);
		}

		private class ViewHolder
		{
			TextView labTitle;
			AutoImageView imgIcon;
		}
	}
	protected class MediaAdapter extends BaseAdapter
	{

		private int currentPosition = 0; // 当前播放序号
		private LayoutInflater inflater;
		private List<MediaEntity> list;

		public MediaAdapter(List<MediaEntity> list)
		{
			super();
			inflater = getLayoutInflater();
			this.list = list;
		}
		/**
		 * One listener serves every row's favourite button. The story is read from the button's
		 * tag, which getView sets on each bind. A click toggles the favourite and swaps the heart
		 * background to match.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				switch (v.getId()){
			    	case R.id.btnLove:
			    		MediaEntity currentItem = (MediaEntity)v.getTag();
			    		if (app.isFavorite(currentItem.id)){
			    			app.removeFavorite(currentItem.id);
			    			v.setBackgroundResource(R.drawable.btn_love_0);
			    		}else{
			    			app.addFavorite(currentItem);
			    			v.setBackgroundResource(R.drawable.btn_love_1);
			    			Utility.showToast(TabCategory.this, "收藏 " + currentItem.title + " 成功", Toast.LENGTH_SHORT);
			    		}
			    		
			    		break;
					default:
						break;
			    }
				
			}
			
		};
		public void addItem(MediaEntity localMediaEntity)
		{
			this.list.add(localMediaEntity);
		}

		public void clear()
		{
			this.list.clear();
		}

		public List<MediaEntity> getAllItem()
		{
			return this.list;
		}

		@Override
		public int getCount()
		{
			return this.list == null ? 0 : this.list.size();
		}

		public int getCurrentPosition()
		{
			return currentPosition;
		}

		@Override
		public Object getItem(int position)
		{
			return (position < this.list.size()) ? this.list.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			MediaEntity localMediaEntity = this.list.get(position);
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
				holder.labDurable = (TextView) convertView.findViewById(R.id.labdurable);
				holder.btnLove = (Button) convertView.findViewById(R.id.btnLove);
				holder.btnLove.setOnClickListener(onClickListener);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();

			}
			
			// The tag and the heart background are reset on every bind, because a recycled row
			// still holds the previous story's values.
			holder.btnLove.setTag(localMediaEntity);
			if (!app.isFavorite(localMediaEntity.id)){
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}else{
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			}
				
			holder.labTitle.setText(localMediaEntity.title);
			holder.labDurable.setText(StringUtils.secondsToString(localMediaEntity.duration));
			// The duration text gets the light colour when a file with the name from the story's
			// URL exists under Utility.APP_DIR.
			if (FileUtils.isFileExist(Utility.APP_DIR+FileUtils.getFileName(localMediaEntity.url))){
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_light));
			}else{
				holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_general));
			}
			return convertView;
		}

		/**
		 * Only the list reference is replaced. bindMediasData calls notifyDataSetChanged right
		 * after so that the rows redraw.
		 */
		public void reload(List<MediaEntity> list)
		{
			this.list = list;
		}

		public void removeItem(int position)
		{
			this.list.remove(position);
		}

		public void setCurrentPosition(int currentPosition)
		{
			this.currentPosition = currentPosition;
		}

		private class ViewHolder
		{
			TextView labTitle;
			TextView labDurable;
			Button   btnLove;
		}
	}

}
