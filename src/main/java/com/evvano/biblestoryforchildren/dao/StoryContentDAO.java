/*
 * Reads and writes story_contents rows through static methods, each taking its database from the
 * shared helper. Inserts and updates copy the model's seven data fields into ContentValues. The
 * two finders query the same eight columns in a fixed order and turn each cursor row into a model
 * through processRow, which reads those columns by position. Lookups go either by story_id, giving
 * a list, or by the local row key id_local, giving one model or null.
 */
package com.evvano.biblestoryforchildren.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvano.biblestoryforchildren.model.StoryContentModel;

import java.util.ArrayList;
import java.util.List;

public class StoryContentDAO {

	/**
	 * Removes every content row of every story.
	 */
	public static void deleteAll() {
		SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
		db.delete(BibleStoriesDatabaseHelper.STORIES_CONTENT_TABLE, null, null);
	}
	
	/**
	 * Matches the story_id column, so all pages stored under that value go at once; a value with
	 * no rows deletes nothing.
	 */
	public static void deleteAllByStoryId(long storyId) {
		SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
		String[] args = {String.valueOf(storyId)} ;
		db.delete(BibleStoriesDatabaseHelper.STORIES_CONTENT_TABLE, 
				"story_id = ?", 
				args);
	}

	/**
	 * Every column except id_local is overwritten from the model, so a null field in the model
	 * stores NULL; an id_local with no row changes nothing.
	 */
	public static void update(int idLocal, StoryContentModel storyContentModel) {
		SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("story_id", storyContentModel.getStoryId());
		values.put("page", storyContentModel.getPage());
		values.put("slide", storyContentModel.getSlide());
		values.put("sound", storyContentModel.getSound());
		values.put("base_url", storyContentModel.getBaseUrl());
		values.put("slide_file", storyContentModel.getSlideFile());
		values.put("sound_file", storyContentModel.getSoundFile());
		db.update(BibleStoriesDatabaseHelper.STORIES_CONTENT_TABLE,
				values, 
				"id_local=?", 
				new String[] { String.valueOf(idLocal) });
	}

	/**
	 * id_local is left out so SQLite assigns it; because it is an INTEGER PRIMARY KEY, the
	 * returned row id is the new id_local, or -1 if the insert fails.
	 */
	public static long insert(StoryContentModel storyContentModel) {
		SQLiteDatabase db = BibleStoriesDatabaseHelper.getHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("story_id", storyContentModel.getStoryId());
		values.put("page", storyContentModel.getPage());
		values.put("slide", storyContentModel.getSlide());
		values.put("sound", storyContentModel.getSound());
		values.put("base_url", storyContentModel.getBaseUrl());
		values.put("slide_file", storyContentModel.getSlideFile());
		values.put("sound_file", storyContentModel.getSoundFile());
		long rowId = db.insert(BibleStoriesDatabaseHelper.STORIES_CONTENT_TABLE, null, values);
		return rowId;
	}

	/**
	 * No ORDER BY is given, so rows come back in whatever order SQLite returns, not necessarily by
	 * page; no match gives an empty list, never null.
	 */
	public static List<StoryContentModel> findAllByStoryId(int storyId) {
		StoryContentModel storyContentModel;
		SQLiteDatabase db = 
				BibleStoriesDatabaseHelper.getHelper().getReadableDatabase();
		Cursor cursor = db.query(BibleStoriesDatabaseHelper.STORIES_CONTENT_TABLE,
				new String[] { 
					"id_local", 
					"story_id", 
					"page", 
					"slide", 
					"sound", 
					"base_url", 
					"slide_file", 
					"sound_file"
				}, 
				"story_id= ?", 
				new String[] {
					String.valueOf(storyId)
				}, 
				null, 
				null, 
				null);
		
		int i, maxRow;
		
		maxRow = cursor.getCount();
		// On an empty result this returns false, and the maxRow check keeps processRow from
		// reading the invalid position.
		cursor.moveToFirst();
		
		List<StoryContentModel> result = new ArrayList<StoryContentModel>();
		if (maxRow > 0){
			for (i = 0; i < maxRow; i++) {
				storyContentModel = processRow(cursor);
				result.add(storyContentModel);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return result;
	}
	
	/**
	 * Returns null when no row has this id_local; because id_local is the primary key, at most one
	 * row matches.
	 */
	public static StoryContentModel findByIdLocal(int idLocal) {
		StoryContentModel storyContentModel;
		SQLiteDatabase db = 
				BibleStoriesDatabaseHelper.getHelper().getReadableDatabase();
		Cursor cursor = db.query(BibleStoriesDatabaseHelper.STORIES_CONTENT_TABLE,
				new String[] { 
					"id_local", 
					"story_id", 
					"page", 
					"slide", 
					"sound", 
					"base_url", 
					"slide_file", 
					"sound_file"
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
		
		storyContentModel = null;
		if (maxRow > 0){
			storyContentModel = processRow(cursor);
		}
		
		cursor.close();
		return storyContentModel;
	}
	
	/**
	 * Positions 0 to 7 follow the projection arrays in both finders, so a column added or moved
	 * there must be changed here too.
	 */
	private static StoryContentModel processRow(Cursor cursor) {
		StoryContentModel storyModel = new StoryContentModel();
		storyModel.setIdLocal(cursor.getInt(0));
		storyModel.setStoryId(cursor.getInt(1));
		storyModel.setPage(cursor.getInt(2));
		storyModel.setSlide(cursor.getString(3));
		storyModel.setSound(cursor.getString(4));
		storyModel.setBaseUrl(cursor.getString(5));
		storyModel.setSlideFile(cursor.getString(6));
		storyModel.setSoundFile(cursor.getString(7));
		return storyModel;
	}

}
