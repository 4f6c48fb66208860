/*
 * Runs audiobook playback as an Android service that is both started by action intents and bound
 * in-process through a binder. A play intent resolves a chapter through ContentUtils, builds a
 * loopback HTTP URL for its local file, and queues reset, data source and async prepare on a
 * worker thread. onPrepared then takes audio focus, seeks to the requested offset, starts, and
 * schedules a one-second progress task. When a chapter completes, the service holds a wake lock
 * and sends itself a new play intent for the following chapter. The content, part, chapter and
 * position fields are written by intents and read by every callback and listener notification.
 */
package com.norleno.audioengine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.io.SimpleWebServer;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The service registers itself as every listener of the player in onCreate, so all player events
 * arrive in the methods below.
 */
public class PlaybackService extends Service implements
    AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener
{
		
	/**
	 * Action strings that onStartCommand compares with equals; an intent whose action matches none
	 * of them is ignored.
	 */
	public static final String ACTION_PLAY = "com.norleno.audioEngine.PLAY";
	public static final String ACTION_SEEK = "com.norleno.audioEngine.SEEK";
	public static final String ACTION_STOP = "com.norleno.audioEngine.STOP";
	public static final String ACTION_PAUSE = "com.norleno.audioEngine.PAUSE";
	public static final String ACTION_RESUME = "com.norleno.audioEngine.RESUME";
	
	/**
	 * EXTRA_SEEK_TO carries a start or seek offset in milliseconds. A part number and chapter
	 * number that are both 0 (the defaults when absent) mean the first chapter of the content.
	 */
	public static final String EXTRA_CHAPTER_NUMBER = "com.norleno.audioEngine.EXTRA_CHAPTER_NUMBER";
	public static final String EXTRA_CONTENT_ID = "com.norleno.audioEngine.EXTRA_CONTENT_ID";
	public static final String EXTRA_LAST_LOCATION = "com.norleno.audioEngine.LAST_LOCATION";
	public static final String EXTRA_PART_NUMBER = "com.norleno.audioEngine.EXTRA_PART_NUMBER";
	public static final String EXTRA_SEEK_TO = "com.norleno.audioEngine.SEEK_TO";
	public static final String EXTRA_SESSION_ID = "com.norleno.audioEngine.EXTRA_SESSION_ID";
	
	private static final String PREFIX = "com.norleno.audioEngine.";
	
	private static final String TAG = "PlaybackService";
	
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();
	
	// Locks
	private PowerManager.WakeLock chapterTransitionWakeLock;
	/**
	 * Count of one, counted down once the player has been built on the media thread; onCreate
	 * waits on it so mMediaPlayer is set before any command arrives.
	 */
	CountDownLatch mediaReadyLatch;
	
	// MediaPlayer for audio playback
	FindawayMediaPlayer mMediaPlayer = null;

	// Player meta
    private AudioManager am;
    private PowerManager pm;
    /**
     * Set only when a transient focus loss paused a playing player, so a later focus gain resumes
     * only playback that the service itself paused.
     */
    private boolean focusPause;
    private ContentUtils contentUtils;
    /**
     * Built from the session id of the first play request and then reused for the rest of the
     * service's life.
     */
    ListeningTracker listeningTracker;
    /**
     * Runs progressUpdate on the progress broadcast thread.
     */
    Handler progressBoradcastHandler;
    
    Integer chapterNumber;
    /**
     * Most recent percentage from onBufferingUpdate, 0 after onCreate, and passed along with each
     * progress update.
     */
    Integer lastBufferPercent;
    String contentId;
    Integer partNumber;
    /**
     * Offset in milliseconds from the last play or seek intent; onPrepared seeks to it before
     * starting.
     */
    private Integer position;
    
    private HandlerThread progressBroadcastThread;
    private HandlerThread mediaThread;
    /**
     * Together with its handler, runs play() and broadcastProgress() so that this work is kept off
     * the thread that delivers intents.
     */
    private HandlerThread mediaWaitThread;
    private Handler mediaWaitHandler;
    
    /**
     * Copied from each play request and forwarded into the next-chapter intent built by
     * onCompletion.
     */
    private String sessionId;
	
	/**
	 * Partial wake lock that keeps the CPU running from the end of one chapter until the next one
	 * is prepared and started.
	 */
	private void acquireChapterLock(){
		FindawayLog.d(TAG, "Acquiring Wakelock!");
		chapterTransitionWakeLock.acquire();
	}
	
	/**
	 * The isHeld check lets onPrepared call this even for a user-started chapter, where nothing
	 * acquired the lock, without release throwing on an unheld lock.
	 */
	private void releaseChapterLock(){
		FindawayLog.d(TAG, "Releasing Wakelock!");
		if (chapterTransitionWakeLock.isHeld())
			chapterTransitionWakeLock.release();
	}
	
	/**
	 * Posts the work to the media requests thread. Each listener receives duration and position
	 * read from the player at run time, not at the moment of posting.
	 */
	protected void broadcastProgress(){
		mediaWaitHandler.post(new Runnable() {
			@Override
			public void run() {
				if (PlaybackEngine.playbackListeners != null)
		        {
		            for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
		                // Duration and position are read from the player, in milliseconds.
		                PlaybackEngine.playbackListeners.get(i).playbackProgressUpdate(contentId, 
		                		getCurrentPart(), getCurrentChapter(), mMediaPlayer.getDuration(), getCurrentPosition(), lastBufferPercent);
		            }
		        }
			}
		});
	}
	
	public Integer getCurrentChapter(){
		return chapterNumber;
	}
	
	public String getCurrentContentId(){
		return contentId;
	}
	
	public Integer getCurrentPart(){
		return partNumber;
	}
	
	public Integer getCurrentPosition(){
		return mMediaPlayer.getCurrentPosition();
	}
	
	/**
	 * Scans the content's chapters in list order for the entry whose part and chapter both match,
	 * comparing with equals because the values are boxed, and returns the entry after it. For
	 * example, with the list (1,1),(1,2),(2,1), current (1,2) yields (2,1), while current (2,1)
	 * has no successor and ends in the exception.
	 */
	protected Chapter getNextChapter(String contentId, Integer part, Integer chapter) throws AudioEngineException {
		FindawayLog.d(TAG, "Getting next chapter for " + contentId + ", part " + part + ", chapter " + chapter);
		// Get all chapters of the content
		List<Chapter> chapters = contentUtils.getChapters(contentId);
		FindawayLog.d(TAG, "Got " + chapters.size() + " chapters for " + contentId);
		
		for (int i=0; i<chapters.size(); i++) {
			Chapter loopChapter = chapters.get(i);
			FindawayLog.d(TAG, "URL: " + chapters.get(i).localFile);
			FindawayLog.d(TAG, "Checking " + loopChapter.partNumber + " against " + part + " AND " + loopChapter.chapterNumber + " against " + chapter);
			if ((loopChapter.partNumber.equals(part)) && (loopChapter.chapterNumber.equals(chapter))) {
				// A match on the last entry has no successor, so the scan moves on and eventually
				// falls through to the throw.
				if (i < chapters.size() - 1) {
					FindawayLog.d(TAG, "Got it! Returning " + chapters.get(i+1).getFriendlyName());
					return chapters.get(i + 1);
				}
			}
		}
		// Reached both when the current chapter is absent and when it is the last one;
		// onCompletion treats this as the end of the content.
		throw new AudioEngineException("Chapter not found.");
	}
	
	public PlayerState getState(){
		return mMediaPlayer.getState();
	}
	
	public boolean isPaused(){
		return mMediaPlayer.getState() == PlayerState.PAUSED;
	}
	
	public boolean isPlaying(){
		return mMediaPlayer.getState() == PlayerState.PLAYING;
	}
	
	public boolean isPreparing(){
		return mMediaPlayer.getState() == PlayerState.PREPARING;
	}
	
	/**
	 * Focus changes are acted on only while the MANAGE_AUDIO_FOCUS preference is true, its
	 * default; otherwise playback ignores other apps.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		FindawayLog.d(TAG, "Got FOCUS change: " + focusChange);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean allowCoop = prefs.getBoolean("com.norleno.audioengine.playback.MANAGE_AUDIO_FOCUS", true);
		
		if (allowCoop) {
			switch (focusChange)
	        {
	            // Resumes only when focusPause records that a transient loss paused playback.
	            case AudioManager.AUDIOFOCUS_GAIN:
		            // resume playback
		            if (focusPause)
		            {
		            	focusPause = false;
		            	resume();
		            }
		            break;
		
		        // focusPause is not set here, so a later focus gain does not restart playback
		        // after a permanent loss.
		        case AudioManager.AUDIOFOCUS_LOSS:
		            // Lost focus for an unbounded amount of time: give up focus and pause playback
		        	am.abandonAudioFocus(this);
		        	pause();
		            break;
		            
		        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		        // The can-duck case is handled like a plain transient loss: playback pauses rather
		        // than lowering its volume.
		        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		        	if (isPlaying())
		            {
		        		focusPause = true;
		        		pause();
		            }
		            break;
			}
		}   
	}
	
	/**
	 * Returns the LocalBinder, through which in-process clients obtain this service instance.
	 */
	public IBinder onBind(Intent arg) {
		return mBinder;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		lastBufferPercent = percent;
	}
	
	/**
	 * Notifies listeners and closes the listening session before looking up the next chapter. When
	 * a next chapter exists, playback continues through a fresh ACTION_PLAY intent rather than a
	 * direct call.
	 */
	public void onCompletion(MediaPlayer arg0) {
		FindawayLog.d(TAG, "ON COMPLETTION CALLED!!");
		mMediaPlayer.setState(PlayerState.COMPLETED);
		
		FindawayLog.d(TAG, "Notifying " + PlaybackEngine.playbackListeners.size() + " listeners!!");
		if (PlaybackEngine.playbackListeners != null)
        {
            for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
                PlaybackEngine.playbackListeners.get(i).playbackComplete(contentId);
            }
        }
		
		listeningTracker.listeningEnded();
		
		
		// Grab wakelock, Start next chapter
		acquireChapterLock();
		try {
			// Grab next chapter
			Chapter nextChapter = getNextChapter(getCurrentContentId(), getCurrentPart(), getCurrentChapter());
			if (nextChapter != null) {
				FindawayLog.d(TAG, "NEXT Chapter is not null. Playing it!!!");
				Intent intent = new Intent(this, PlaybackService.class);
				intent.setAction(ACTION_PLAY);
				intent.putExtra(EXTRA_SESSION_ID, sessionId);
				intent.putExtra(EXTRA_CONTENT_ID, nextChapter.contentId);
				intent.putExtra(EXTRA_PART_NUMBER, nextChapter.partNumber);
				intent.putExtra(EXTRA_CHAPTER_NUMBER, nextChapter.chapterNumber);
				// Seek offset 0 makes the next chapter start at its beginning.
				intent.putExtra(EXTRA_SEEK_TO, 0);
				// The intent is delivered back to onStartCommand and takes the same play path as a
				// client request.
				startService(intent);
			}
		} catch (AudioEngineException e) {
			// We must be the last chapter. Do nothing...
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		contentUtils = new ContentUtils();
		
		// Create progress Handler
		progressBroadcastThread = new HandlerThread("PlaybackService:ProgressBroadcastThread");
		progressBroadcastThread.start();
		progressBoradcastHandler = new Handler(progressBroadcastThread.getLooper());
		
		mediaReadyLatch = new CountDownLatch(1);
		
		mediaWaitThread = new HandlerThread("Media Requests Thread");
		mediaWaitThread.start();
		mediaWaitHandler = new Handler(mediaWaitThread.getLooper());
		
		mediaThread = new HandlerThread("MediaPlayer Thread");
		mediaThread.start();

		Handler initHandler = new Handler(mediaThread.getLooper());
		initHandler.post(new Runnable() {
			public void run() {
				mMediaPlayer = new FindawayMediaPlayer();
				mMediaPlayer.setOnBufferingUpdateListener(PlaybackService.this);
				mMediaPlayer.setOnCompletionListener(PlaybackService.this);
				mMediaPlayer.setOnErrorListener(PlaybackService.this);
				mMediaPlayer.setOnInfoListener(PlaybackService.this);
				mMediaPlayer.setOnPreparedListener(PlaybackService.this);
				mMediaPlayer.setOnSeekCompleteListener(PlaybackService.this);
				
				// Signal that the media player is ready
				mediaReadyLatch.countDown();
			}
		});
		
		try {
			// If interrupted, the wait ends early; the error is logged and setup continues.
			mediaReadyLatch.await();
		} catch (InterruptedException e) {
			FindawayLog.e(TAG, "Interrupted while waiting on playback services!");
		}
		
		// Get audio and power manager services
		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// A partial wake lock keeps only the CPU on, which is enough for the work between
		// chapters.
		chapterTransitionWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Chapter Transition Wake");
		
		lastBufferPercent = 0;
		focusPause = false;
		
		FindawayLog.d(TAG, "Playback service created");
	}
	
	@Override
	public void onDestroy() {
		// Releases the player and clears its listeners, then stops the MediaPlayer thread.
		super.onDestroy();
		// Release MediaPlayer
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnInfoListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer = null;
		}
		
		try
        {
			FindawayLog.d(TAG, "joined.  Joining media player thread.");
			
			// The looper has to quit first, because the thread's loop otherwise never ends and
			// join would block forever.
			mediaThread.getLooper().quit();
			mediaThread.join();
			
			FindawayLog.d(TAG, "media player thread joined.");
        } 
        catch (InterruptedException e)
        {
        	FindawayLog.e(TAG, "PlayerService could not join thread! " + e.toString());
        }
	}
	
	// Called on MediaPlayer error
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		FindawayLog.e(TAG, "MediaPlayer error: " + what + " with extra " + extra);
		
		sendPlaybackFailed(contentId, AudioEngineException.ERROR_PLAYBACK_FAILED, "Playback has failed." );
		return true;
	}

	// Called on Info
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		FindawayLog.i(TAG, "MediaPlayer info: " + what + " with extra " + extra);
		// Returning false marks info events as unhandled; they are only logged.
		return false;
	}

	// Called once the player is fully prepared --- we only seek after this.
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		FindawayLog.i(TAG, "Player is prepared. Starting playback at position: " + position);
		
		// Request audio focus --- we need it and we can get it.
		int audioFocusResult = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// If focus is denied, the player stays prepared but not started, and no listeners are
		// told.
		if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {		
			// Seek to the requested starting position and start.
	        mediaplayer.seekTo(position);
	        
			mediaplayer.start();

			// Release our lock as our service should now be running on its own.
			releaseChapterLock();
			
			FindawayLog.d(TAG, "Notifying " + PlaybackEngine.playbackListeners.size() + " listeners!!");
			if (PlaybackEngine.playbackListeners != null)
	        {
				for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
					PlaybackEngine.playbackListeners.get(i).playbackStarted(contentId, partNumber, chapterNumber);
				}
	        }
			
			// seekTo completes asynchronously, so the position may not yet equal the requested
			// offset; a second is recorded only on an exact match. For example, 61500 ms is
			// recorded as second 61. Otherwise the first progress tick records it.
			if (mMediaPlayer.getCurrentPosition() == position){
				Integer currentSecond = mMediaPlayer.getCurrentPosition() / 1000;
				listeningTracker.listenToSecond(contentId, partNumber, chapterNumber, currentSecond);
			}
			
			// First progress tick one second after start; progressUpdate reschedules itself after
			// that.
			progressBoradcastHandler.postDelayed(progressUpdate, 1000);
        }
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		FindawayLog.d(TAG, "Seek complete!");
		if (PlaybackEngine.playbackListeners != null)
		{
			for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
				PlaybackEngine.playbackListeners.get(i).seekComplete(contentId);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which this check
		// skips.
		if (intent != null){

			FindawayLog.i(TAG, "Playback service got " + intent.getAction() + " request!");
			
			// If it's a play request..
			if (intent.getAction().equals(ACTION_PLAY)){
				sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
				// Created once, from the session id of the first play request, before the player
				// can report to it. Later session ids do not replace it.
				if (listeningTracker == null){
					listeningTracker = new ListeningTracker(sessionId);
				}
				contentId = intent.getStringExtra(EXTRA_CONTENT_ID);
				// Missing part and chapter extras default to 0, which selects the first chapter
				// below.
				partNumber = intent.getIntExtra(EXTRA_PART_NUMBER, 0);
				chapterNumber = intent.getIntExtra(EXTRA_CHAPTER_NUMBER, 0);
				position = intent.getIntExtra(EXTRA_SEEK_TO, 0);
				Chapter chapter;
				try {
					// Both values are checked for 0 together; the first list entry is used as the
					// start of the content.
					if ((partNumber == 0) && (chapterNumber == 0)){
						// No chapter/part number -- this should be a start from
						// the beginning request (service started by user)
						List<Chapter> chapters = contentUtils.getChapters(contentId);
						chapter = chapters.get(0);
					} else {
						// We've been called internally with a part & chapter number
						// so get that file path.
						chapter = contentUtils.getChapter(contentId, partNumber, chapterNumber);
					}
					
					// Replaces the requested numbers with the chapter's own values, so a 0/0
					// request leaves real numbers for listeners and for getNextChapter.
					partNumber = chapter.partNumber;
					chapterNumber = chapter.chapterNumber;
					
					FindawayLog.d(TAG, "Attempting to play part " + chapter.partNumber + ", chapter " + chapter.chapterNumber + ", file: " + chapter.localFile);
					FindawayLog.d(TAG, "Download status for file is " + chapter.downloadStatus);
					
					// Actually play the file -------------------------------
					if (chapter.localFile != null &&
						(chapter.downloadStatus == DownloadStatus.DOWNLOADED  || 
						chapter.downloadStatus == DownloadStatus.DOWNLOADING )) {
						// The chapter's localFile is appended directly after the port, producing a
						// URL served by the local web server.
						play("http://127.0.0.1:" + SimpleWebServer.PORT + chapter.localFile);
					} else {
						// Resetting leaves the player idle, so an earlier source does not keep
						// playing after the failure report.
						mMediaPlayer.reset();
						sendPlaybackFailed(contentId, AudioEngineException.ERROR_PLAYBACK_FAILED, "Audio not found. Please check download.");
					}
					
				} catch (AudioEngineException e) {
					e.printStackTrace();
					sendPlaybackFailed(contentId, AudioEngineException.ERROR_PLAYBACK_FAILED, e.getMessage());
				}
				
			} else if (intent.getAction().equals(ACTION_SEEK)){
				/* If we're playing and asked to seek, tell the MP
				 * to seek if were not just starting up. */
				if ( (mMediaPlayer.getState() != PlayerState.IDLE) &&
					 (mMediaPlayer.getState() != PlayerState.INITIALIZED) &&
					 (mMediaPlayer.getState() != PlayerState.STOPPED) &&
					 (mMediaPlayer.getState() != PlayerState.ERROR)) {
					position = intent.getIntExtra(EXTRA_SEEK_TO, 0);
					mMediaPlayer.seekTo(position);
				}
			} else if (intent.getAction().equals(ACTION_PAUSE)){
				pause();
			} else if (intent.getAction().equals(ACTION_RESUME)){
				resume();
			} else if (intent.getAction().equals(ACTION_STOP)){
				FindawayLog.d(TAG, "Stop called! Current content id is " + contentId);
				stop();
			}
		}   

		// Returned for every intent, including ones with an unrecognized action.
		return Service.START_STICKY;
	}
	
	// Pause
	protected void pause(){
		// Outside PLAYING this does nothing and no listener is notified.
		if (mMediaPlayer.getState() == PlayerState.PLAYING){
			FindawayLog.d(TAG, "Calling pause on mediaplayer.");
			mMediaPlayer.pause();
			FindawayLog.d(TAG, "Mediaplayer should be paused!");
			
			if (PlaybackEngine.playbackListeners != null)
			{
				for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
					PlaybackEngine.playbackListeners.get(i).playbackPaused(contentId);
				}
			}
			
			listeningTracker.listeningEnded();
			
		} 
	}
	
	// Starts playback of the given URL. Runs on the media requests thread.
	protected void play(final String mediaFilePath) {
		mediaWaitHandler.post(new Runnable() {
			public void run() {
				try {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mediaFilePath);
					mMediaPlayer.prepareAsync();
					
					FindawayLog.i(TAG, "playback service preparing");

					if (PlaybackEngine.playbackListeners != null)
		            {
		                for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
		                    PlaybackEngine.playbackListeners.get(i).playbackPreparing(contentId, partNumber, chapterNumber);
		                }
		            }
				} catch (IllegalStateException ise) {
					ise.printStackTrace();
					FindawayLog.e(TAG, "MediaPlayer in illegal state in onStartCommand!");
					sendPlaybackFailed(contentId, AudioEngineException.ERROR_PLAYBACK_FAILED, "MediaPlayer in illegal state in onStartCommand.");
					
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
					sendPlaybackFailed(contentId, AudioEngineException.ERROR_PLAYBACK_FAILED, "The audio file may be corrupted or not available.");
					FindawayLog.e(TAG, "IllegalArgument error in onStartCommand");
				} catch (SecurityException se) {
					se.printStackTrace();
					FindawayLog.e(TAG, "SecurityException in onStartCommand");
					sendPlaybackFailed(contentId, AudioEngineException.ERROR_PLAYBACK_FAILED, "Please check your app permissions.");
				} catch (IOException e) {
					e.printStackTrace();
					FindawayLog.e(TAG, "IOException: " + e.getMessage());
					sendPlaybackFailed(contentId, AudioEngineException.ERROR_PLAYBACK_FAILED, "Please check your audio files: " + e.getMessage());
				}
			}
		});
	}
	
	// Resume
	protected void resume(){
		// Acts only from PAUSED and only when focus is granted; in any other case nothing happens.
		if (mMediaPlayer.getState() == PlayerState.PAUSED){
			// Request audio focus --- we need it and we can get it.
			int audioFocusResult = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	        {		
				mMediaPlayer.start();
		        
		        if (PlaybackEngine.playbackListeners != null)
				{
					for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
						PlaybackEngine.playbackListeners.get(i).playbackStarted(contentId, partNumber, chapterNumber);
					}
					
					
					// Listening is recorded inside the listener-list check, so a null list skips
					// both the notices and the tracking.
					Integer currentSecond = mMediaPlayer.getCurrentPosition() / 1000;
					listeningTracker.listenToSecond(contentId, partNumber, chapterNumber, currentSecond);
				}
			}
		}
	}
	
	/**
	 * Tells every playback listener that playback failed.
	 */
	protected void sendPlaybackFailed(String contentId, Integer errorCode, String message){
		if (PlaybackEngine.playbackListeners != null)
		{
			for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
				PlaybackEngine.playbackListeners.get(i).playbackFailed(contentId, errorCode, message);
			}
		}
	}
	
	// Stop
    protected void stop(){
	    // The player's stop, focus release and tracking end are skipped in the PREPARED,
	    // INITIALIZED and ERROR states. Listeners are still told playback stopped in every state.
	    if (   (mMediaPlayer.getState() != PlayerState.PREPARED) &&
	    	   (mMediaPlayer.getState() != PlayerState.INITIALIZED) &&
	    	   (mMediaPlayer.getState() != PlayerState.ERROR)) {
			FindawayLog.d(TAG, "Calling stop on mediaplayer.");
			mMediaPlayer.stop();
			FindawayLog.d(TAG, "Mediaplayer should be stoppped!");
			am.abandonAudioFocus(this);
			if (listeningTracker != null){
				listeningTracker.listeningEnded();
			}
	    }
        
        if (PlaybackEngine.playbackListeners != null)
    	{
    		for (int i=0; i<PlaybackEngine.playbackListeners.size(); i++){
    			PlaybackEngine.playbackListeners.get(i).playbackStopped(contentId);
    		}
    	}
        
    }
    
    /**
     * Each tick records the current whole second, for example 125400 ms as 125, then queues a
     * progress broadcast and schedules itself again 1000 ms later on the progress thread.
     */
    protected Runnable progressUpdate = new Runnable() {
		public void run() {
			Integer currentSecond = mMediaPlayer.getCurrentPosition() / 1000;
			listeningTracker.listenToSecond(contentId, partNumber, chapterNumber, currentSecond);
			broadcastProgress();
			progressBoradcastHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Binder for clients in this process: it hands them the service itself.
	 */
	public class LocalBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}
}
