/*
 * Stores play lists in one SQLite table, one row per media entry, with a copy of the media's
 * fields so a list can be rebuilt from the database alone. addtoPlayList appends rows,
 * getPlayListDetail reads a list back, and removeFromList deletes entries by list and media id. A
 * list has no row of its own and exists only through its entries.
 */
package com.brivito.bbstory.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivito.bbstory.model.MediaEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Play lists kept in SQLite: each row is one media of one list, in the order it was added.
 */
public class DBPlayList extends SQLiteOpenHelper {
	private static final String TABLE = "playlist_detail";

	public DBPlayList(Context context) {
		super(context, "playlist.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER,"
				+ " media_id INTEGER, title TEXT, format TEXT, size INTEGER, duration INTEGER, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each media is inserted as a new row without looking for an existing one, so adding the same
	 * media twice to a list gives two rows.
	 */
	public void addtoPlayList(int listId, List<MediaEntity> medias) {
		SQLiteDatabase db = getWritableDatabase();
		for (MediaEntity media : medias) {
			ContentValues values = new ContentValues();
			values.put("list_id", listId);
			values.put("media_id", media.id);
			values.put("title", media.title);
			values.put("format", media.format);
			values.put("size", media.size);
			values.put("duration", media.duration);
			values.put("url", media.url);
			db.insert(TABLE, null, values);
		}
	}

	public List<MediaEntity> getPlayListDetail(int listId) {
		List<MediaEntity> medias = new ArrayList<MediaEntity>();
		// The column indexes 0 to 5 read below follow this projection order, and ordering by the
		// autoincrement _id returns entries in the order they were added.
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] { "media_id", "title", "format", "size", "duration", "url" }, "list_id = ?",
				new String[] { String.valueOf(listId) }, null, null, "_id");
		while (cursor.moveToNext()) {
			MediaEntity media = new MediaEntity();
			media.id = cursor.getInt(0);
			media.title = cursor.getString(1);
			media.format = cursor.getString(2);
			media.size = cursor.getInt(3);
			media.duration = cursor.getInt(4);
			media.url = cursor.getString(5);
			medias.add(media);
		}
		cursor.close();
		return medias;
	}

	public void removeFromList(int listId, int[] mediaIds) {
		SQLiteDatabase db = getWritableDatabase();
		// Each id deletes every row of the list holding it, so duplicate entries go together; an
		// id not in the list deletes nothing.
		for (int mediaId : mediaIds) {
			db.delete(TABLE, "list_id = ? AND media_id = ?",
					new String[] { String.valueOf(listId), String.valueOf(mediaId) });
		}
	}
}
