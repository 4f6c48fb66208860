package com.norleno.audioengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;

import java.util.ArrayList;
import java.util.List;

public class PlaybackEngine {

    private static final String TAG = "PlaybackEngine";

    private static final String PREFIX = "com.norleno.audioengine.playback.";

    public static final String MANAGE_AUDIO_FOCUS = PREFIX + "MANAGE_AUDIO_FOCUS";

    private static final String NOT_STARTED_MESSAGE = "Playback Service not started. Please try again in a few seconds.";
    /**
     * This list is static and shared by every instance. Each constructor call replaces it with an
     * empty list, so listeners registered through an earlier engine stop being held here.
     */
    protected static ArrayList<PlaybackListener> playbackListeners;
    private Context context;
    private String sessionId;
    PlaybackService playbackService;
    boolean mBound = false;
    boolean playRequestInProgress;

    /**
     * Create a PlaybackEngine. This starts the Playback Service to
     * manage playback.
     * @param context the current context
     * @param sessionId the session ID
     */
    protected PlaybackEngine(Context context, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;

        // Every new engine turns audio focus handling back on, overriding any earlier
        // manageAudioFocus(false). apply() updates the in-memory preferences at once and writes to
        // disk in the background.
        PreferenceManager.getDefaultSharedPreferences(this.context)
                .edit()
                .putBoolean(MANAGE_AUDIO_FOCUS,true)
                .apply();

        playbackListeners = new ArrayList<>();

        // Start up the PlaybackService
        this.context.bindService(
                new Intent(context, PlaybackService.class),
                mPlaybackConnection,
                Context.BIND_AUTO_CREATE
        );
        FindawayLog.i(TAG, "Starting PlaybackService...");
    }


    /**
     * Get the currently playing chapter number.
     * @return the chapter number of the current item
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    public Integer getCurrentChapter() throws AudioEngineException {
        // Every getter follows this pattern and throws until the service is bound.
        if (mBound) {
            return playbackService.getCurrentChapter();
        } else {
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }


    /**
     * Get the currently playing content item ID.
     * @return the findaway:contentItemItemID of the current item
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    public String getCurrentContent() throws AudioEngineException {
        if (mBound) {
            return playbackService.getCurrentContentId();
        } else {
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }


    /**
     * Get the currently playing part ID.
     * @return the part ID (findaway:partNumber)
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    public Integer getCurrentPart() throws AudioEngineException {

        if (mBound) {
            return playbackService.getCurrentPart();
        } else {
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }


    /**
     * Get the Chapter object for the next chapter.
     * @return a Chapter object
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    protected Chapter getNextChapter(String contentId, Integer partNumber, Integer chapterNumber) throws AudioEngineException {

        int i;
        ContentUtils utils = new ContentUtils();
        FindawayLog.d(TAG, "Getting next chapter for "+contentId+", part "+partNumber+", chapter "+chapterNumber);
        List<Chapter> chapters = utils.getChapters(contentId);
        FindawayLog.d(TAG, "Got "+chapters.size()+" chapters for "+contentId);
        for (i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            FindawayLog.d(TAG, "URL: "+chapters.get(i).localFile);
            FindawayLog.d(TAG, "Checking " +
                    chapter.partNumber +
                    " against " +
                    partNumber +
                    " AND " +
                    chapter.chapterNumber +
                    " against " +
                    chapterNumber);
            // Matches on part and chapter together, then returns the entry after the match. This
            // relies on the list order from getChapters, so the next entry may start a new part:
            // for [(1,1), (1,2), (2,1)], the next after part 1, chapter 2 is part 2, chapter 1.
            if ((chapter.partNumber.equals(partNumber)) && (chapter.chapterNumber.equals(chapterNumber))) {
                // A match on the last entry does not return, so both the last chapter and a
                // missing chapter end in the exception below.
                if (i < chapters.size() - 1) {
                    FindawayLog.d(TAG, "Got it! Returning " + chapters.get(i + 1).getFriendlyName());
                    return chapters.get(i + 1);
                }
            }
        }
        throw new AudioEngineException("Chapter not found.");
    }


    /**
     * Get the current playhead position of the PlaybackEngine, in milliseconds.
     * @return the current position, as an Integer
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    public int getPosition() throws AudioEngineException {
        if (mBound) {
            return playbackService.getCurrentPosition();
        } else {
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }


    /**
     * Get the Chapter object for the previous chapter.
     * @return a Chapter object
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    protected Chapter getPreviousChapter(String contentId, Integer partNumber, Integer chapterNumber) throws AudioEngineException {

        int i;
        List<Chapter> chapters = new ContentUtils().getChapters(contentId);
        for (i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            if ((chapter.partNumber.equals(partNumber)) && (chapter.chapterNumber.equals(chapterNumber))) {
                // A match on the first entry falls through to the exception, the same as a chapter
                // that is not found.
                if (i > 0) {
                    return chapters.get(i - 1);
                }
            }
        }
        throw new AudioEngineException("Chapter not found.");
    }


    /**
     * Get the state of the PlaybackEngine.
     * @return a PlayerState
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    public PlayerState getState() throws AudioEngineException {
        if (mBound) {
            return playbackService.getState();
        } else {
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }


    /**
     * Find out if the PlaybackEngine is paused.
     * @return true if paused, false if not
     * @throws com.norleno.audioengine.exceptions.AudioEngineException
     */
    public boolean isPaused() throws AudioEngineException {
        if (mBound) {
            return playbackService.isPaused();
        } else {
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }

    public boolean isPlaying() throws AudioEngineException {
        if (mBound) {
            return playbackService.isPlaying();
        } else {
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }

    public boolean isPreparing() throws AudioEngineException{
        if(mBound){
            return playbackService.isPreparing();
        } else{
            throw new AudioEngineException(NOT_STARTED_MESSAGE);
        }
    }

    /**
     * Set whether to handle audio focus
     *
     * @param manage true if the library should handle audio focus
     */
    public void manageAudioFocus(boolean manage){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(MANAGE_AUDIO_FOCUS,manage)
                .apply();
    }

    /**
     * Move to the next chapter in the book. Will not complete if there is not yet an item
     * playing.
     */
    public void nextChapter() {
        try {
            // No bound service or no content loaded means a silent no-op. At the last chapter, the
            // exception from getNextChapter is caught below, so nothing plays.
            if (mBound && null != playbackService.getCurrentContentId()) {
                Chapter nextChapter = getNextChapter(
                        playbackService.getCurrentContentId(),
                        playbackService.getCurrentPart(),
                        playbackService.getCurrentChapter()
                );
                play(
                        nextChapter.contentId,
                        nextChapter.partNumber,
                        nextChapter.chapterNumber,
                        0
                );
            }
        } catch (AudioEngineException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pause playback, and keep the service active.
     */
    public void pause() {
        // Commands go through startService, not the binder, so they do not need mBound. The action
        // string must match the one PlaybackService handles.
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("com.norleno.audioEngine.PAUSE");
        context.startService(i);
    }


    /**
     * Play a new content item.
     * @param contentID the findaway:contentItemId
     * @param part the findaway:partNumber
     * @param chapter the findaway:chapterNumber
     * @param seekTo milliseconds to seek to in the given chapter
     */
    public void play(String contentID, Integer part, Integer chapter, Integer seekTo) {
        FindawayLog.d(TAG, "Got request to play "+contentID+", part "+part+", chapter "+chapter+", position "+seekTo+", session "+ sessionId);
        // The extra keys and the action must match what PlaybackService reads. The part, chapter
        // and seek extras are boxed Integers.
        Intent startServiceIntent = new Intent(context, PlaybackService.class);
        startServiceIntent.setAction("com.norleno.audioEngine.PLAY");
        startServiceIntent.putExtra("com.norleno.audioEngine.EXTRA_SESSION_ID", sessionId);
        startServiceIntent.putExtra("com.norleno.audioEngine.EXTRA_CONTENT_ID", contentID);
        startServiceIntent.putExtra("com.norleno.audioEngine.EXTRA_PART_NUMBER", part);
        startServiceIntent.putExtra("com.norleno.audioEngine.EXTRA_CHAPTER_NUMBER", chapter);
        startServiceIntent.putExtra("com.norleno.audioEngine.SEEK_TO", seekTo);
        context.startService(startServiceIntent);
    }


    /**
     * Move to the previous chapter in the book. Will not complete if there is not yet an item
     * playing.
     */
    public void previousChapter() {
        try {
            // No bound service or no content loaded means a silent no-op. At the first chapter, the
            // exception from getPreviousChapter is caught below, so nothing plays.
            if (mBound && null != playbackService.getCurrentContentId()) {
                Chapter previousChapter = getPreviousChapter(
                        playbackService.getCurrentContentId(),
                        playbackService.getCurrentPart(),
                        playbackService.getCurrentChapter()
                );
                play(
                        previousChapter.contentId,
                        previousChapter.partNumber,
                        previousChapter.chapterNumber,
                        0
                );
            }
        } catch (AudioEngineException e) {
            e.printStackTrace();
        }
    }

    /**
     * Register a listener to receive playback updates.
     * @param playbackListener the listener
     */
    public void register(PlaybackListener playbackListener) {
        // Ignores duplicates, so a listener is held at most once.
        if (!playbackListeners.contains(playbackListener)) {
            playbackListeners.add(playbackListener);
        }
    }

    public void resume() {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("com.norleno.audioEngine.RESUME");
        context.startService(i);
    }


    /**
     * Seek to a location in the current chapter.
     * @param seekTo milliseconds from the beginning of the chapter
     */
    public void seekTo(int seekTo){
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("com.norleno.audioEngine.SEEK");
        // Uses the same SEEK_TO extra key as play(). The value is milliseconds from the start of
        // the current chapter.
        i.putExtra("com.norleno.audioEngine.SEEK_TO", seekTo);
        context.startService(i);
    }


    /**
     * Set the session ID.
     * @param session the session ID
     */
    protected void setSessionId(String session) {
        this.sessionId = session;
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    public boolean started(){
        return mBound;
    }

    /**
     * Stop play and leave Playback.
     */
    public void stop() {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("com.norleno.audioEngine.STOP");
        context.startService(i);
    }


    /**
     * Unregister a listener and stop receiving playback updates.
     * @param playbackListener the listener
     */
    public void unregister(PlaybackListener playbackListener) {
        // Removes the one entry that register could have added. An unknown listener is ignored.
        if (playbackListeners.contains(playbackListener)) {
            playbackListeners.remove(playbackListener);
        }
    }


    /**
     * Connection for the PlaybackEngine.
     */
    private ServiceConnection mPlaybackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to PlaybackService, cast the IBinder and get the PlaybackService instance
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            // The cast holds only because PlaybackService is bound in-process and returns its
            // LocalBinder.
            playbackService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // playbackService keeps its last reference, but the getters check mBound and throw
            // from now on.
            mBound = false;
        }
    };
}
