/*
 * Opens audioengine.db through SQLiteOpenHelper, which calls onCreate to make both tables only
 * when the database does not yet exist. chapters rows point at their book only through the
 * contentId text, with no foreign key declared, so removing a content row does not by itself
 * remove its chapters.
 */
package com.norleno.audioengine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The engine's database: the library ("content") and the chapters of each book ("chapters").
 * contentId and (contentId, partNumber, chapterNumber) are unique, so AudioEngineProvider's
 * conflict-ignoring inserts fall back to updates.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "audioengine.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database and calls onUpgrade
	 * when it is higher; onUpgrade here leaves the tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// downloadStatus and playbackState hold enum names as text, and chapterized and runtime
		// are text as well, so readers must parse them back.
		db.execSQL("CREATE TABLE content (_id INTEGER PRIMARY KEY AUTOINCREMENT, contentId TEXT UNIQUE, "
				+ "title TEXT, subtitle TEXT, author TEXT, narrator TEXT, publisher TEXT, genre TEXT, "
				+ "gradeLevel TEXT, description TEXT, runtime TEXT, size INTEGER, coverUrl TEXT, "
				+ "sampleUrl TEXT, chapterized TEXT, libraryIsbn TEXT, retailIsbn TEXT, abridgment TEXT, "
				+ "downloadStatus TEXT, playbackState TEXT)");
		// The UNIQUE triple lets each part and chapter of a book be stored at most once.
		db.execSQL("CREATE TABLE chapters (_id INTEGER PRIMARY KEY AUTOINCREMENT, contentId TEXT, "
				+ "partNumber INTEGER, chapterNumber INTEGER, path TEXT, key TEXT, duration TEXT, "
				+ "localFile TEXT, size INTEGER, downloadStatus TEXT, "
				+ "UNIQUE (contentId, partNumber, chapterNumber))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
