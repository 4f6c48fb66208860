/*
 * Exposes two SQLite tables, content and chapters, through a content provider whose authority is
 * worked out once when the class loads. The order of static setup matters: the authority comes
 * first, then the base, content and chapter URIs, then the matcher that maps paths to the four
 * codes. Writes use update-then-insert or insert-then-update, so a repeated contentId, or
 * contentId plus chapter (and part) numbers, refreshes an existing row instead of adding one.
 * Insert and update notify observers of the URI, and query registers its cursor on that URI so
 * those notices reach it.
 */
package com.norleno.audioengine;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norleno.audioengine.db.DatabaseHelper;
import com.norleno.audioengine.util.FindawayLog;

import java.lang.reflect.Field;

/**
 * Provides local access to content stored in local SQLite databases.<BR>
 * All requests made to the Audioengine Content Provider must include the follwong Uri: <PRE>{@code audioengine.CONTENT_URI}
 *</PRE>
 */
public class AudioEngineProvider extends ContentProvider {
	
	private static final String TAG = AudioEngineProvider.class.getSimpleName();
	
	// database
	private DatabaseHelper mOpenHelper;

	// used for the UriMatcher
	private static final int CONTENT = 1;
	private static final int CONTENT_ID = 2;
	private static final int CHAPTERS = 3;
	/**
	 * CHAPTER_ID is registered in the matcher but no method handles it: query, insert, update and
	 * bulkInsert throw for it, and delete returns 0.
	 */
	private static final int CHAPTER_ID = 4;

	private static final String CONTENT_BASE_PATH = "content";
	private static final String CHAPTER_BASE_PATH = "chapters";
	
	static {
		// Must run before URI_BASE and the matcher entries below, because both read AUTHORITY and
		// static initializers run in source order.
		AUTHORITY = initAuthority();
	}
	
	// Uses Authority.CONTENT_AUTHORITY when that class is present, else the default authority
	private static String initAuthority() {
		// Default kept when the class below can't be loaded or has no such field.
		String authority = "com.norleno.audioengine.contentprovider";
		final String CLASS = "com.norleno.audioengine.Authority";
		final String FIELD = "CONTENT_AUTHORITY";
		try {
			// Looked up by name, so this runs whether or not that class is present; a failed
			// lookup or access leaves the default in place.
			Class<?> cls = AudioEngineProvider.class.getClassLoader().loadClass(CLASS);
			
			Field f = cls.getDeclaredField(FIELD);
			// get(null) reads a static field, and its value is taken through toString.
			authority = f.get(null).toString();
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) { }
		
		return authority;
	}
	
	/**
	 * Declared without an initializer, so the value assigned in the static block above is kept;
	 * giving it one here would overwrite that value before URI_BASE is built.
	 */
	public static String AUTHORITY;

	public static final Uri URI_BASE = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Base URI for all {@link Content} provider requests.
	 */
	public static final Uri  CONTENT_URI = Uri.withAppendedPath(URI_BASE, 
																		CONTENT_BASE_PATH);

	/**
	 * Sibling URI for {@link Chapter} provider requests.
	 *
	 * @see {@link #CONTENT_URI}
	 */
	public static final Uri  CHAPTER_URI = Uri.withAppendedPath(URI_BASE,
																		CHAPTER_BASE_PATH);
		
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// # matches one numeric segment, so content/42 gives CONTENT_ID while content/abc matches
		// nothing.
		sURIMatcher.addURI(AUTHORITY, CONTENT_BASE_PATH, CONTENT);
		sURIMatcher.addURI(AUTHORITY, CONTENT_BASE_PATH + "/#", CONTENT_ID);
		sURIMatcher.addURI(AUTHORITY, CHAPTER_BASE_PATH, CHAPTERS);
		sURIMatcher.addURI(AUTHORITY, CHAPTER_BASE_PATH + "/#", CHAPTER_ID);
	}

	/**
	 * Each row is upserted: update first, insert if nothing matched. The returned count includes
	 * inserts only, not updates. An SQLException rolls the whole batch back and reaches the caller.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rowsAffected = 0;

		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case CONTENT:

			db.beginTransaction();
			try {
				// Example: three values where two contentIds already exist give two updates and
				// one insert, so the call returns 1.
				for (ContentValues values : valuesArray){
					// Here, update or insert based on contentId match
					String[] selectionArgs = {values.getAsString("contentId")};

					// If no rows updated, then try insert
					if(db.update("content", values, "contentId = ?", selectionArgs) == 0){

						// insert returns the new row id, or -1 when the row was not inserted, so
						// only positive ids are counted.
						long locRowAffected = db.insert("content", null, values);
						if(locRowAffected > 0){
							rowsAffected++;
						}
					}
				}

				// Without this call, endTransaction in finally rolls back every row of the batch.
				db.setTransactionSuccessful();
			}catch (SQLException ex){
				FindawayLog.w(TAG, ex.getMessage());
				throw ex;
			}finally{
				db.endTransaction();
			}
			break;

		case CHAPTERS:

			db.beginTransaction();
			try {

				for (ContentValues values : valuesArray){
					String selection = null;
					String[] selectionArgs = null;
					// partNumber joins the match only when it is supplied, so the chapters of a
					// book without parts are keyed by contentId and chapterNumber alone.
					if(values.containsKey("partNumber")){
						selection = "contentId = ? AND partNumber = ? AND chapterNumber = ?";
						selectionArgs = new String[] { values.getAsString("contentId"),
																	values.getAsString("partNumber"),
																	values.getAsString("chapterNumber") };
					}else{
						selection = "contentId = ? AND chapterNumber = ?";
						selectionArgs = new String[] { values.getAsString("contentId"),
																	values.getAsString("chapterNumber") };
					}

					//If nothing was updated, we know we need to insert
					if(db.update("chapters", values, selection, selectionArgs) == 0){

						long locRowAffected = db.insert("chapters", null, values);
						if(locRowAffected > 0)
							rowsAffected++;
					}
				}

				db.setTransactionSuccessful();
			}catch (SQLException ex){
				FindawayLog.w(TAG, ex.getMessage());
				throw ex;
			}finally{
				db.endTransaction();
			}
			break;

		default:
			// Id forms such as content/42 are rejected here as well.
			throw new IllegalArgumentException("Unknown URI");
		}

		return rowsAffected;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rowsDeleted = 0;

		int uriType = sURIMatcher.match(uri);
		// Only the two table URIs delete anything; any other URI, including the id forms, deletes
		// nothing and returns 0.
		switch (uriType) {
		case CONTENT:
			rowsDeleted = db.delete("content", selection, selectionArgs);
			break;
		case CHAPTERS:
			rowsDeleted = db.delete("chapters", selection, selectionArgs);
			break;			
		} 

		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String path = "";

		switch (uriType) {
		case CONTENT:

			// With CONFLICT_IGNORE a clashing row makes SQLite skip the insert and return -1
			// instead of throwing, and that -1 sends control to the update.
			long content_id = db.insertWithOnConflict("content", null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(content_id == -1)
				//Row already exists, so update it instead
				update(uri, values, "contentId = ?", new String[] { values.getAsString("contentId") });

			path = "content";
			break;
		case CHAPTERS:
			long chapter_id = db.insertWithOnConflict("chapters", null, values, SQLiteDatabase.CONFLICT_IGNORE);

			//Row already exists, so update it instead
			if(chapter_id == -1){
				String selection = null;
				String[] selectionArgs = null;
				if(values.containsKey("partNumber")){
					selection = "contentId = ? AND partNumber = ? AND chapterNumber = ?";
					selectionArgs = new String[] { values.getAsString("contentId"),
																values.getAsString("partNumber"),
																values.getAsString("chapterNumber") };
				}else{
					selection = "contentId = ? AND chapterNumber = ?";
					selectionArgs = new String[] { values.getAsString("contentId"),
																values.getAsString("chapterNumber") };
				}

				// Removed before an existing chapter is updated, so its stored download status
				// keeps its value; this also removes the key from the caller's values object.
				values.remove("downloadStatus");

				// Goes through this provider's update, which sends its own change notice as well.
				update(uri, values, selection, selectionArgs);
			}

			path = "chapters";	
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		// Relative Uri built from the path name and the _id held in values, not from the row id
		// the insert returned; for example, _id 7 on the content URI gives content/7.
		return Uri.parse(path + "/" + values.getAsString("_id"));
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; returning true tells the system the provider loaded.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Cursor createCursor = null;

		String path = null;

		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		// The caller's selection and args are replaced, not combined, and the number is matched
		// against contentId rather than _id: content/42 queries contentId = '42'.
		case CONTENT_ID:
			path = "content";

			// Adding the ID to the original query
			selection = "contentId = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };

			break;
		case CHAPTERS:
			path = "chapters";
			break;
		case CONTENT:
			path = "content";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The table name is the path chosen above; no grouping or having clause is passed.
		createCursor = db.query(path, projection, selection, selectionArgs,
				null, null, sortOrder);

		// make sure that potential listeners are getting notified
		createCursor.setNotificationUri(getContext().getContentResolver(), uri);

		return createCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rowsUpdated = 0;

		switch (uriType) {
		case CONTENT:
			rowsUpdated = db.update("content", values, selection, selectionArgs);
			break;
		case CHAPTERS:
			FindawayLog.d(TAG, "Updating chapter.");

			rowsUpdated = db.update("chapters", values, selection,
					selectionArgs);

			FindawayLog.d(TAG, rowsUpdated + " rows updated!!");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Sent even when no row changed, so cursors registered on this URI in query are notified.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}
}
