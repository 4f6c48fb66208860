package com.norleno.audioengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Load the user's audiobooks list and stores in the local database. 
 * <BR>
 * It is recommended that you retrieve the {@link ContentEngine} from the {@link AudioEngine} object, as 
 * both will share the same {@link Context} and session key. 
 *
 */
public class ContentEngine implements Observer<List<Content>> {
  private static final String TAG = ContentEngine.class.getSimpleName();

  public static final Integer PAGE_SIZE = 50;
  public static final Integer CONTENT_LOAD_ERROR = 10;

  /**
   * Static, so all ContentEngine instances share one listener list. Listeners remain until
   * unregister is called.
   */
  protected static ArrayList<ContentListener> contentListeners;

  private RestAdapter audioRestAdapter;
  private AudioEngineService audioEngineService;

  private String mSessionId;
  private String mAccountId;
  private Integer mPage;
  private Integer mPageSize;
  private Integer mPageLength;

  private Context mContext;
  private ArrayList<String> mContentIdList;
  private ContentUtils mContentUtils;
  private Subscription mSubscription;

  private boolean mLoading;
  private boolean mStopLoading;

  /**
   * Creates the ContentEngine object. 
   * <BR>
   * The {@link ContentEngine} should not be created individually.
   * <BR>
   * All instance of the ContentEngine should be retrieved from
   * {@link AudioEngine#getContentEngine()}.
   * @param context
   * @param sessionId
   */
  protected ContentEngine(Context context, String sessionId){
	    mContext = context;
	    mSessionId = sessionId;
	    mContentUtils = new ContentUtils();
	    
	    mContentIdList = new ArrayList<String>();

	    GsonBuilder gsonBuilder = new GsonBuilder();
	    gsonBuilder.registerTypeAdapterFactory(new AudioEngineTypeAdapterFactory());

	    Gson gson = gsonBuilder.create();

	    ExecutorService executor = Executors.newCachedThreadPool();
	    
	    OkHttpClient client = new OkHttpClient();
	    
	    audioRestAdapter = new RestAdapter.Builder()
	            .setEndpoint(System.getProperty("audioengine.api.url", BuildConfig.BASE_AUDIOENGINE_API_URL + BuildConfig.AUDIO_ENGINE_API_VERSION))
	            .setLogLevel(RestAdapter.LogLevel.NONE)
	            .setExecutors(executor, executor)
	            .setClient(new OkClient(client))
	            .setConverter(new GsonConverter(gson))
	            .build();

	    audioEngineService =  audioRestAdapter.create(AudioEngineService.class);

	    // The list is created only once so that listeners registered through another instance are
	    // kept.
	    if(contentListeners == null) {
	      contentListeners = new ArrayList<ContentListener>();
	    }
	    
	    mLoading = false;
	    mStopLoading = false;
	  }
	  
	  /**
	   * Gets a {@link Content} by the contentId.
	   * @param contentId
	   * @param includeChapters boolean to include chapter objects
	   * @return {@link Content} 
	   * @throws ContentNotFoundException 
	   * @throws AudioEngineException 
	   */
	  public Content getContent(String contentId, boolean includeChapters) throws ContentNotFoundException, AudioEngineException {
		FindawayLog.d(TAG, "Getting all content from DB...");
		Cursor cursor = null;

		String[] args = {contentId};
		String where = "contentId = ?";
		
		cursor = AudioEngine.getContentResolver().query(
		        AudioEngineProvider.CONTENT_URI, null, where, args, null);

		FindawayLog.i(TAG, "Got " + cursor.getCount() + " items.");
		
		// Throws ContentNotFoundException when no row has this contentId.
		if (cursor.moveToFirst()) {
			Content result = mContentUtils.cursorToContent(cursor, includeChapters);

			if (cursor != null) {
				cursor.close();
			}

			return result;
		}

		throw new ContentNotFoundException(contentId);   
	  }
	  
	  /**
	   * Gets all content in SQLite database.
	   * @return {@link List} of {@link Content} 
	   * @throws AudioEngineException 
	   */
	  public List<Content> getContent()
	      throws AudioEngineException {
	    FindawayLog.d(TAG, "Getting all content from DB...");
	    List<Content> contentList = new ArrayList<Content>();
	    
	    Cursor cursorSelect = null;

	    cursorSelect = AudioEngine.getContentResolver().query(
	          AudioEngineProvider.CONTENT_URI, null, null, null, null);

	    FindawayLog.i(TAG, "Got " + cursorSelect.getCount() + " items.");
	    
	    // An empty table returns an empty list, never null.
	    if (cursorSelect.moveToFirst()) {
	      while (cursorSelect != null && !cursorSelect.isAfterLast()) {
	    	contentList.add(mContentUtils.cursorToContent(cursorSelect, true));
	        
	        cursorSelect.moveToNext();
	      }
	      
	      if (cursorSelect != null) {
	        cursorSelect.close();
	      }
	      
	      FindawayLog.i(TAG, "Returning " + contentList.size() + " items.");
	    }

	    return contentList;
	  }

	  /**
	   * Returns the content loading subscription.
	   * @return {@link Subscription}
	   */
	  public Subscription getLoadingSubscription() {
		return mSubscription;  
	  }
	
	  protected String getSession() {
		return mSessionId;
	  }

	  /**
	   * Returns true if there is at least one content item in the database.
	   */
	  public boolean hasContent() {
		  Cursor cur = AudioEngine.getContentResolver().query(AudioEngineProvider.CONTENT_URI,  null, null, null, null);

		  if (cur != null && cur.getCount() > 0) {
			  cur.close();
			   return true;
		  }

		  cur.close();
		  return false;
	  }

	  /**
	   * Returns true if there is a load in process.
	   */
	  public boolean isLoading() {
		  return mLoading;
	  }
	
	  /**
	   * Attempts to load a user's content to the local database.
	   * <BR> 
	   * @param accountId The accountId belonging to the user.
	   * @param page The starting page to load, as defined by the server. 
	   * @param pageSize The page size per request to the server.
	   * @return {@link Subscription}
	   */
	  public Subscription loadContent(String accountId, Integer page, Integer pageSize) {
		  // Both flags are set before the running-load check. A second call during a load clears
		  // any stop request and returns the running subscription.
		  mStopLoading = false;
		  mLoading = true;

		  if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			  return mSubscription;
		  }
		  				
		  // null or 0 means page 1. null or 0 pageSize means PAGE_SIZE (50).
		  if (page == null || page == 0) {
			  mPage = 1;
		  } else {
			  mPage = page;
		  }
						
		  if (pageSize == null || pageSize == 0) {
			  mPageSize = PAGE_SIZE;
		  } else {
			  mPageSize = pageSize;
		  }

		  mAccountId = accountId;

		  // The id list collects ids across every page of this load. onCompleted uses it to decide
		  // which rows to delete.
		  mContentIdList.clear();

		  // Results come back to this object's onNext, onCompleted and onError.
		  mSubscription = audioEngineService.getContent(
				  				mSessionId, mAccountId, mPage, mPageSize)
		        		.subscribeOn(Schedulers.newThread())
		        		.observeOn(Schedulers.newThread())
		        		.subscribe(this);

		  return mSubscription;
	}
	
	@Override
	public void onCompleted() {  
		// A full page means there may be more pages to load
		if (mPageLength.equals(mPageSize)) {
			FindawayLog.d(TAG, "Loading next page!");
			// For example, with page size 50, a page of 50 items requests page 2, while a page of
			// 37 ends the load. Integer values are compared with equals, not ==.
			mPage = mPage + 1;
			mSubscription.unsubscribe();
	      
			mSubscription = audioEngineService.getContent(
	    		  				mSessionId, mAccountId, mPage, mPageSize)
	    				.subscribeOn(Schedulers.newThread())
	    				.observeOn(Schedulers.newThread())
	    				.subscribe(this);

	      return;
	    }

		// This builds an SQL list such as ('a', 'b''c'). Single quotes are doubled, so an id
		// containing a quote stays one literal.
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		
		//Delete not in list
		boolean first = true;
		for (String s : mContentIdList) {
			String escaped = String.valueOf(s).replace("'", "''");
			if (first) {
				builder.append("'").append(escaped).append("'");
				first = false;
			} else {
			  builder.append(", '").append(escaped).append("'");
			}
		}
		
		builder.append(")");

		// Rows whose contentId was not returned by any page of this load are removed from both
		// tables.
		int chaptersDel = mContext.getContentResolver().delete(AudioEngineProvider.CHAPTER_URI, "contentId NOT IN " + builder.toString(), null);
		int contentDel = mContext.getContentResolver().delete(AudioEngineProvider.CONTENT_URI, "contentId NOT IN " + builder.toString(), null);
		
		for(int i = 0; i < contentListeners.size(); i++) {
			contentListeners.get(i).contentUpdated();
		}
      	
		mLoading = false;
      	mSubscription.unsubscribe();
	}

	@Override
	public void onError(Throwable e) {
		FindawayLog.e(TAG, "Error loading content: " + e.getMessage());
		
		// The failed load is over, so isLoading() reports false to the listeners told below.
		mLoading = false;
		for(int i = 0; i < contentListeners.size(); i++) {
			contentListeners.get(i).contentError(CONTENT_LOAD_ERROR, e.getMessage());
		}
	}

	@Override
	public void onNext(List<Content> contentList) {
		mPageLength = contentList.size();

		FindawayLog.d(TAG, "Successfully got content list of size " + contentList.size());
		
		for (Content content : contentList) {
			mContentIdList.add(content.contentId);
			
			// A stop request ends the current page early. Items after the one just recorded are
			// skipped.
			if (mStopLoading) {
				return;
			}
		    
			ContentValues values = ContentUtils.getValues(content);
			try {
				mContext.getContentResolver().insert(AudioEngineProvider.CONTENT_URI, values);
			} catch (SQLiteConstraintException e) {
				// The fallback update matches on _id, while the provider's own upsert matches on
				// contentId.
				String[] selectionArgs = {values.getAsString("_id")};
				mContext.getContentResolver().update(AudioEngineProvider.CONTENT_URI, values,"_id = ?",selectionArgs);
			}
			
			try {
				// Chapters are keyed by content.contentId and upserted in one transaction.
				mContext.getContentResolver().bulkInsert(AudioEngineProvider.CHAPTER_URI, ContentUtils.getValues(content.contentId, content.chapters));
		      } catch (SQLiteConstraintException e) {
		    	  FindawayLog.e(TAG, "EXCEPTION: " + e.getMessage());
		      }   
		    }
	  }
	
	/**
	 * Registers your interface for change events.
	 * @param listener implemented {@link ContentListener}
	 */
	public void register(ContentListener listener) {
	    // The same listener is never added twice.
	    if(!contentListeners.contains(listener)) {
	      contentListeners.add(listener);
	    }
	}
	
	public void sendContentError(Integer errorCode, String errorMessage) {
		for (ContentListener listener : contentListeners) {
			listener.contentError(errorCode, errorMessage);
		}
    }
	
	protected void setSessionId(String sessionId){
	    mSessionId = sessionId;
	  }

	/**
	 * Stops an in-process load.
	 */
	public void stopLoadingContent() {
		// The flag also stops a page that onNext is already processing.
		mStopLoading = true;

		if (mSubscription != null) {
			mSubscription.unsubscribe();
		}
	}
	
	/**
	 * Removes your interface from change events.
	 * @param listener implemented {@link ContentListener}
	 */
	public void unregister(ContentListener listener) {
	    if(contentListeners.contains(listener)) {
	      contentListeners.remove(listener);
	    }
	}
}
