/*
 * onCreate sends a SearchStorys request with the keyword as its only argument, through an
 * AsyncTask behind a wait dialog. The background step runs TransServer synchronously, and its
 * callbacks fill one ResponsePacket with either an Error or the media list. onPostExecute then
 * shows an error toast or title-and-duration rows. The list goes through StoryApplication's cache
 * under SEARCH_CATEGORY. A tap hands that same list to the player engine, records it as the
 * playing category, switches to the playing tab and closes this screen.
 */
package com.brivito.bbstory.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivito.bbstory.control.RequestPacket;
import com.brivito.bbstory.control.ResponseHandler;
import com.brivito.bbstory.control.ResponsePacket;
import com.brivito.bbstory.control.ServerException;
import com.brivito.bbstory.control.TransServer;
import com.brivito.bbstory.model.MediaEntity;
import com.brivito.bbstory.model.Playlist;
import com.brivito.bbstory.model.ResponseError;
import com.brivito.bbstory.util.StringUtils;
import com.brivito.bbstory.util.Utility;
import com.mutouren.guaierge.R;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Lists the songs whose title holds the extra "Keyword"; a tapped one plays in the playing tab.
 * The result is cached as the medias of SEARCH_CATEGORY, so the playing tab finds it again.
 */
public class TabSearch extends Activity {
	/**
	 * Cache key for search results in saveMedias and getMedias.
	 */
	public static final int SEARCH_CATEGORY = -3;

	private StoryApplication app;
	private TextView labTitle;
	private TextView labNothing;
	private ListView list;
	/**
	 * Empty until a search succeeds, so before then the list has no rows to tap.
	 */
	private List<MediaEntity> medias = new ArrayList<MediaEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabsearch);
		app = StoryApplication.getInstance();
		labTitle = (TextView) findViewById(R.id.labTitle);
		labNothing = (TextView) findViewById(R.id.labNothing);
		list = (ListView) findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The playlist wraps the same list object the rows were built from, so a row
				// position is also the track index.
				Playlist playlist = new Playlist(medias);
				playlist.select(pos);
				app.getPlayerEngineInterface().openPlaylist(playlist);
				app.getPlayerEngineInterface().play();
				app.setPlayingCategory(SEARCH_CATEGORY);
				app.setPlayingCategoryName(labTitle.getText().toString());
				app.setLastPlaying(pos);
				app.setIsFromCategory(true);
				app.setDuration(medias.get(pos).duration);
				app.getMainTabs().switchTab(R.id.radio_playing);
				finish();
			}
		});

		String keyword = getIntent().getStringExtra("Keyword");
		labTitle.setText(keyword);
		RequestPacket requestPacket = new RequestPacket();
		requestPacket.action = "SearchStorys";
		requestPacket.addArgument(keyword);
		AsyncTaskSearch task = new AsyncTaskSearch();
		Utility.showWaitDialog(this, R.string.alert_wait, task);
		task.execute(requestPacket);
	}

	class AsyncTaskSearch extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			final ResponsePacket responsePacket = new ResponsePacket();
			// TransServer blocks until one callback has run, so responsePacket is complete when
			// this returns.
			new TransServer(app.getHttpServerHost()).request(params[0], new ResponseHandler() {
				@Override
				public void onReceive(Object sender, RequestPacket request, String body) {
					// An error reply, a JSON object with Code, is kept as it is; any other body is
					// read as a data reply with an Items array.
					responsePacket.Error = ResponseError.parseJson(body);
					if (responsePacket.Error == null) {
						try {
							JSONObject reply = (JSONObject) new JSONParser().parse(body);
							// Items is saved as JSON text and read back through getMedias, so the
							// list shown is the one the cache returns, not the reply's objects.
							app.saveMedias(SEARCH_CATEGORY, ((JSONArray) reply.get("Items")).toJSONString());
							responsePacket.Result = app.getMedias(SEARCH_CATEGORY);
						} catch (ParseException e) {
							Utility.printStackTrace(e);
							// A body that is not JSON goes through onError, which maps the
							// ParseException to the parse-failure message.
							onError(sender, request, e);
						}
					}
				}

				@Override
				public void onError(Object sender, RequestPacket request, Exception ex) {
					responsePacket.Error = new ResponseError();
					// The Code becomes a string resource id. A ServerException of exactly that
					// class gives the server error, a ParseException the parse error, and anything
					// else the network error. Message is that resource's text.
					responsePacket.Error.Code = ex.getClass().equals(ServerException.class) ? R.string.error_ServerErr
							: ex instanceof ParseException ? R.string.error_parsejson_fail : R.string.error_NetWorkErr;
					responsePacket.Error.Message = getString(responsePacket.Error.Code);
				}
			});
			return responsePacket;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ResponsePacket responsePacket) {
			// Dismissed before either branch, so the dialog also closes on an error.
			Utility.cancelWaitDialog();
			if (responsePacket.Error != null) {
				Utility.showToast(TabSearch.this, responsePacket.Error.Message, Toast.LENGTH_LONG);
				return;
			}
			// Result is set only from getMedias, whose value this cast takes to be the media list.
			medias = (List<MediaEntity>) responsePacket.Result;
			List<String> rows = new ArrayList<String>();
			for (MediaEntity media : medias)
				rows.add(media.title + "  " + StringUtils.secondsToString(media.duration));
			list.setAdapter(new ArrayAdapter<String>(TabSearch.this, android.R.layout.simple_list_item_1, rows));
			// The "nothing" label shows only when the search returned no media.
			labNothing.setVisibility(medias.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
