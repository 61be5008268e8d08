/*
 * Defines and opens the SQLite schema: a stories table and a story_contents table, each keyed by
 * an id_local INTEGER PRIMARY KEY and each given one lookup index. getHelper lazily builds one
 * shared helper from the application context, and the data access classes take their databases
 * from it. addSlashes escapes text so it can sit inside a quoted SQL literal. The schema is at
 * version 1, and the upgrade hook does nothing.
 */
package com.evvano.biblestoryforchildren.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvano.biblestoryforchildren.BibleStoriesApp;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class BibleStoriesDatabaseHelper extends SQLiteOpenHelper {
	protected Context context;
	protected static final String DATABASE_NAME = "biblestory_db";
	protected static final int DATABASE_VERSION = 1;
	public static final String STORIES_TABLE = "stories";
	public static final String STORIES_CONTENT_TABLE = "story_contents";
	
	/**
	 * Shared instance returned by getHelper; the public constructor can still make separate
	 * helpers.
	 */
	private static BibleStoriesDatabaseHelper _instance;

	/**
	 * Covers lookups by story id alone or by id together with language_code.
	 */
	private static final String CREATE_INDEX_STORIES =
			"CREATE INDEX IF NOT EXISTS stories_idx1 ON stories (id ASC, language_code ASC)";
	
	private static final String CREATE_INDEX_STORIES_CONTENT =
			"CREATE INDEX IF NOT EXISTS story_contents_idx1 ON story_contents (story_id ASC)";
	
	private static final String CREATE_TABLE_STORIES = 
			"CREATE TABLE IF NOT EXISTS " + STORIES_TABLE + " " +
			"( id_local INTEGER PRIMARY KEY, id INTEGER, title TEXT, description TEXT, image_url TEXT, " +
			"background_music TEXT, base_url TEXT, language_code TEXT);";
	
	private static final String CREATE_TABLE_STORIES_CONTENT = 
			"create table if not exists " + STORIES_CONTENT_TABLE + " " +
			"( id_local INTEGER PRIMARY KEY, story_id INTEGER, page INTEGER," +
			"slide TEXT, sound TEXT, slide_file TEXT, sound_file TEXT, base_url TEXT);";

	
	/**
	 * Built on first call from the application context, so the helper holds no Activity; every
	 * later call returns the same object.
	 */
	public static BibleStoriesDatabaseHelper getHelper() {
		if (_instance == null)
			_instance = new BibleStoriesDatabaseHelper(BibleStoriesApp.getInstance().getApplicationContext());
		
		return _instance;
	}
	
	public BibleStoriesDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created; each table is
	 * created before its index because an index needs its table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_STORIES);
		db.execSQL(CREATE_INDEX_STORIES);
		db.execSQL(CREATE_TABLE_STORIES_CONTENT);
		db.execSQL(CREATE_INDEX_STORIES_CONTENT);
	}

	/**
	 * Raising DATABASE_VERSION would call this, and the existing tables would stay exactly as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Single quotes are doubled in SQL style and the other special characters get a backslash, so
	 * "it's" becomes "it''s" and a line break becomes the two characters \n; the buffer is sized
	 * at twice the length because no character grows past two. An empty string gives an empty
	 * result, and a null one throws.
	 */
	public static String addSlashes(String text){
		StringBuffer result = new StringBuffer(text.length()*2);
             
		StringCharacterIterator iterator = new StringCharacterIterator(text);
		char character =  iterator.current();
		while (character != CharacterIterator.DONE ){
			if (character == '"') {
				result.append("\\\"");
			}
			else if (character == '\'') {
				result.append("''");
			}
			else if (character == '\\') {
				result.append("\\\\");
			}
			else if (character == '\n') {
				result.append("\\n");
			}
			else if (character == '{') {
				result.append("\\{");
			}
			else if (character == '}') {
				result.append("\\}");
			}
			else {
				//the char is not a special one
				//add it to the result as is
				result.append(character);
			}
			 
			character = iterator.next();
		}
		return result.toString();
	}
}
