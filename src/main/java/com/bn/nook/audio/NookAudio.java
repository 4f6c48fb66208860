package com.bn.nook.audio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bn.nook.modules.NookAudioModule;
import com.norleno.audioengine.AudioEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;
import com.squareup.picasso.Picasso;

import dagger.ObjectGraph;

/**
 * The application: holds the Dagger graph, the audio engine for the stored session, the shared
 * Picasso and the notifier that mirrors playback and downloads in notifications. It also keeps the
 * content last started, which the remote control plays again on a PLAY key.
 */
public class NookAudio extends Application implements PlaybackListener {

    private static final String TAG = "NookAudio";

    public static AudioEngine audioEngine;
    public static Picasso picasso;
    private static NookAudio instance;

    private ObjectGraph objectGraph;
    private NookNotifier notifier;

    public Content currentPlayingContent;

    public static NookAudio getInstance() {
        return instance;
    }

    /**
     * The context may be an activity; its application is this class.
     */
    public static NookAudio get(Context context) {
        return (NookAudio) context.getApplicationContext();
    }

    public void inject(Object o) {
        objectGraph.inject(o);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The module instance is passed because the module has no no-arg constructor.
        objectGraph = ObjectGraph.create(new NookAudioModule(this));
        picasso = Picasso.with(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioEngine = new AudioEngine(this, prefs.getString("com.bn.nook.audio.SESSION", null));
        // The notifier reads audioEngine in its constructor, so it is made after the engine.
        notifier = new NookNotifier(this);
        registerListeners();
    }

    /**
     * Starts the engines again with no session, as after a sign out. A new playback engine starts
     * with an empty listener list, so the notifier is registered again.
     */
    public void restartEngines() {
        audioEngine = new AudioEngine(this, null);
        currentPlayingContent = null;
        registerListeners();
    }

    private void registerListeners() {
        audioEngine.getPlaybackEngine().register(notifier);
        audioEngine.getPlaybackEngine().register(this);
        audioEngine.getDownloadEngine().register(notifier);
    }

    @Override
    public void playbackStarted(String contentId, Integer part, Integer chapter) {
        try {
            currentPlayingContent = new ContentUtils().getContent(contentId, true);
        } catch (AudioEngineException e) {
            Log.e(TAG, "No content for " + contentId + ": " + e.getMessage());
        }
    }

    @Override
    public void playbackPreparing(String contentId, int part, int chapter) {
    }

    @Override
    public void playbackPaused(String contentId) {
    }

    @Override
    public void playbackStopped(String contentId) {
    }

    @Override
    public void playbackComplete(String contentId) {
    }

    @Override
    public void playbackFailed(String contentId, int errorCode, String errorMessage) {
    }

    @Override
    public void playbackProgressUpdate(String contentId, int partNumber, int chapterNumber, int duration, int position, int buffered) {
    }

    @Override
    public void seekComplete(String contentId) {
    }
}
