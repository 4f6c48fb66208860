/*
 * The playback engine is taken from NookAudio.audioEngine, and the last played content from
 * NookAudio.getInstance(). A media button intent is acted on only for key-up events, and its key
 * code picks play/pause, play, pause, next or previous. A player action is first matched by its
 * "com.bn.nook.audio.player." prefix and then by exact name. A runtime exception raised while
 * dispatching is logged and swallowed, and engine exceptions are caught around the calls that
 * declare them.
 */
package com.bn.nook.audio;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.norleno.audioengine.AudioEngine;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;

/**
 * Turns media buttons, player actions and the audio-becoming-noisy broadcast into playback engine
 * calls. It does nothing when there is no engine, or when nothing is loaded and nothing was played.
 */
public class NookRemoteControl extends BroadcastReceiver
{
    private static final String TAG = NookRemoteControl.class.getSimpleName();

    /**
     * Android creates broadcast receivers through a public no-argument constructor.
     */
    public NookRemoteControl()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        PlaybackEngine playbackEngine = NookAudio.audioEngine.getPlaybackEngine();
        if (playbackEngine != null) {
            try {
                // With no loaded content and no last played content, nothing is handled. If this
                // check itself throws, the exception is logged and handling goes on.
                if (playbackEngine.getCurrentContent() == null && NookAudio.getInstance().currentPlayingContent == null) {
                    return;
                }
            } catch (AudioEngineException e) {
                e.printStackTrace();
            }
            try {
                // An intent with no action throws here, and the outer RuntimeException handler
                // catches it, so the intent is ignored.
                if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    if (keyEvent != null) {
                        // Acting only on ACTION_UP keeps one press from firing twice, once on key
                        // down and once on key up.
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

                            Log.d(TAG, "Got a remote event. action is " + keyEvent.getKeyCode());
                            // Play/pause toggles according to isPlaying().
                            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                                try {
                                    if (playbackEngine.isPlaying()) {
                                        playbackEngine.pause();
                                    } else {
                                        playbackEngine.resume();
                                    }
                                } catch (AudioEngineException e) {
                                    e.printStackTrace();
                                }
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                try {
                                    //resume current if exists, or start last played
                                    if (playbackEngine.getCurrentContent() != null) {
                                        playbackEngine.resume();
                                    } else {
                                        Content content = NookAudio.getInstance().currentPlayingContent;
                                        if (content != null) {
                                            String contentId = content.contentId;
                                            if (contentId != null) {
                                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AudioEngine.getContext());
                                                // The keys are the content id with the suffix
                                                // appended directly; for "abc" the part key is
                                                // "abcLAST_PART_PLAYED". A missing key gives 0 for
                                                // part, chapter or position. If there is no last
                                                // played content, nothing happens.
                                                playbackEngine.play(contentId, preferences.getInt(contentId + "LAST_PART_PLAYED", 0), preferences.getInt(contentId + "LAST_CHAPTER_PLAYED", 0), preferences.getInt(contentId + "LAST_POSITION_PLAYED", 0));
                                            } else {
                                                playbackEngine.resume();
                                            }
                                        }
                                    }

                                } catch (AudioEngineException e) {
                                    e.printStackTrace();
                                }
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                playbackEngine.pause();
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                                playbackEngine.nextChapter();
                            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                                playbackEngine.previousChapter();
                            }
                        }
                    }
                } else if (intent.getAction().contains("com.bn.nook.audio.player.")) {
                    if (intent.getAction().equals("com.bn.nook.audio.player.toggle")) {
                        try {
                            if (playbackEngine.isPlaying()) {
                                playbackEngine.pause();
                            } else {
                                playbackEngine.resume();
                            }
                        } catch (AudioEngineException e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getAction().equals("com.bn.nook.audio.player.next")) {
                        playbackEngine.nextChapter();
                    } else if (intent.getAction().equals("com.bn.nook.audio.player.previous")) {
                        playbackEngine.previousChapter();
                    } else if (intent.getAction().equals("com.bn.nook.audio.player.skip")) {
                        try {
                            // Steps back 15000 from the current position with no lower bound. For
                            // example, a position of 20000 seeks to 5000, and a position of 10000
                            // passes -5000 to seekTo.
                            playbackEngine.seekTo(playbackEngine.getPosition() - 15000);
                        } catch (AudioEngineException e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getAction().equals("com.bn.nook.audio.player.close")) {
                        // Closing stops playback and removes the player notification identified by
                        // NookNotifier.PLAYER_NOTIFICATION_ID.
                        playbackEngine.stop();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(NookNotifier.PLAYER_NOTIFICATION_ID);
                    }
                } else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    playbackEngine.pause();
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }


    }


}
