/*
 * Reads and writes stories rows through static methods, each taking its database from the shared
 * helper. Inserts and updates copy the model's seven data fields into ContentValues. Three finders
 * query the same eight columns in a fixed order and turn rows into models through processRow,
 * which reads those columns by position. Stories can be found by language_code as a list, or
 * singly by the local key id_local or by the id column, with null when nothing matches. Deletion
 * works per language.
 */
package com.evvano.biblestoryforchildren.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvano.biblestoryforchildren.model.StoryModel;

import java.util.ArrayList;
import java.util.List;

public class StoryDAO {

	/**
	 * Removes only the stories stored under this language code; rows in story_contents are not
	 * touched.
	 */
	public static void deleteAll(String langCode) {
		SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
		String[] args = {langCode} ;
		db.delete(BibleStoriesDatabaseHelper.STORIES_TABLE, 
				"language_code = ?", 
				args);
	}
	
	/**
	 * Every column except id_local is rewritten from the model, including language_code, so an
	 * update can move a story to another language.
	 */
	public static void update(int idLocal, StoryModel storyModel) {
		SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", storyModel.getId());
		values.put("title", storyModel.getTitle());
		values.put("description", storyModel.getDescription());
		values.put("image_url", storyModel.getImageUrl());
		values.put("background_music", storyModel.getBackgroundMusic());
		values.put("base_url", storyModel.getBaseUrl());
		values.put("language_code", storyModel.getLanguageCode());
		db.update(BibleStoriesDatabaseHelper.STORIES_TABLE,
				values, 
				"id_local=?", 
				new String[] { String.valueOf(idLocal) });
	}

	/**
	 * id_local is assigned by SQLite, and the returned row id equals it; a failed insert returns
	 * -1.
	 */
	public static long insert(StoryModel storyModel) {
		SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", storyModel.getId());
		values.put("title", storyModel.getTitle());
		values.put("description", storyModel.getDescription());
		values.put("image_url", storyModel.getImageUrl());
		values.put("background_music", storyModel.getBackgroundMusic());
		values.put("base_url", storyModel.getBaseUrl());
		values.put("language_code", storyModel.getLanguageCode());
		long rowId = db.insert(BibleStoriesDatabaseHelper.STORIES_TABLE, null, values);
		return rowId;
	}

	/**
	 * A language with no stored stories gives an empty list; rows come back in whatever order
	 * SQLite returns, since no ORDER BY is given.
	 */
	public static List<StoryModel> findAllByLanguageCode(String langCode) {
		StoryModel storyModel;
		SQLiteDatabase db = 
				BibleStoriesDatabaseHelper.getHelper().getReadableDatabase();
		Cursor cursor = db.query(BibleStoriesDatabaseHelper.STORIES_TABLE,
				new String[] { 
					"id_local", 
					"id", 
					"title", 
					"description", 
					"image_url", 
					"background_music", 
					"base_url", 
					"language_code"
				}, 
				"language_code= ?", 
				new String[] {
					langCode
				}, 
				null, 
				null, 
				null);
		
		int i, maxRow;
		
		maxRow = cursor.getCount();
		// When the result is empty this returns false, and the maxRow check skips the loop.
		cursor.moveToFirst();
		
		List<StoryModel> result = new ArrayList<StoryModel>();
		if (maxRow > 0){
			for (i = 0; i < maxRow; i++) {
				storyModel = processRow(cursor);
				result.add(storyModel);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return result;
	}
	
	/**
	 * At most one row can match because id_local is the primary key; null means there is no such
	 * row.
	 */
	public static StoryModel findByIdLocal(int idLocal) {
		StoryModel storyModel;
		SQLiteDatabase db = 
				BibleStoriesDatabaseHelper.getHelper().getReadableDatabase();
		Cursor cursor = db.query(BibleStoriesDatabaseHelper.STORIES_TABLE,
				new String[] { 
					"id_local", 
					"id", 
					"title", 
					"description", 
					"image_url", 
					"background_music", 
					"base_url", 
					"language_code"
				}, 
				"id_local = ?", 
				new String[] { 
					String.valueOf(idLocal)
				}, 
				null, 
				null, 
				null);
		
		int maxRow;
		
		maxRow = cursor.getCount();
		cursor.moveToFirst();
		
		storyModel = null;
		if (maxRow > 0){
			storyModel = processRow(cursor);
		}
		
		cursor.close();
		return storyModel;
	}
	
	/**
	 * The id column is not unique, so when several rows share an id, for example one per language,
	 * only the first row the cursor returns is used.
	 */
	public static StoryModel findById(int id) {
		StoryModel storyModel;
		SQLiteDatabase db = 
				BibleStoriesDatabaseHelper.getHelper().getReadableDatabase();
		Cursor cursor = db.query(BibleStoriesDatabaseHelper.STORIES_TABLE,
				new String[] { 
					"id_local", 
					"id", 
					"title", 
					"description", 
					"image_url", 
					"background_music", 
					"base_url", 
					"language_code"
				}, 
				"id = ?", 
				new String[] { 
					String.valueOf(id)
				}, 
				null, 
				null, 
				null);
		
		int maxRow;
		
		maxRow = cursor.getCount();
		cursor.moveToFirst();
		
		storyModel = null;
		if (maxRow > 0){
			storyModel = processRow(cursor);
		}
		
		cursor.close();
		return storyModel;
	}
	
	/**
	 * Positions 0 to 7 follow the projection arrays in the three finders, so any change to that
	 * column list must be made here too.
	 */
	private static StoryModel processRow(Cursor cursor) {
		StoryModel storyModel = new StoryModel();
		storyModel.setIdLocal(cursor.getInt(0));
		storyModel.setId(cursor.getInt(1));
		storyModel.setTitle(cursor.getString(2));
		storyModel.setDescription(cursor.getString(3));
		storyModel.setImageUrl(cursor.getString(4));
		storyModel.setBackgroundMusic(cursor.getString(5));
		storyModel.setBaseUrl(cursor.getString(6));
		storyModel.setLanguageCode(cursor.getString(7));
		return storyModel;
	}

}
