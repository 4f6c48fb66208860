/*
 * Drives a full player and a mini player bar for one shared audiobook playback engine, sending
 * taps, seek-bar drags and flings to the engine and redrawing from its callbacks. Engine callbacks
 * store content ID, part, chapter and times in package fields, then post two tasks. UpdateUiTask
 * goes to a background HandlerThread, which looks up content and posts view work back to the
 * main-thread handler. UpdateTimeTask goes straight to the main-thread handler. onCreate must run
 * before onCreateView and onResume, because it builds the handlers, the thread and the engine
 * reference they use.
 */
package com.bn.nook.audio;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaybackListener {
    private static final String TAG = "PlayerFragment";
    private static final int PLAYER_LOADER = 333;

    @InjectView(R.id.mini_player_bar_container) FrameLayout miniPlayerBar;
    @InjectView(R.id.bar_title) TextView barTitle;
    @InjectView(R.id.bar_control) ImageView barControl;
    @InjectView(R.id.bar_author) TextView barAuthor;
    @InjectView(R.id.bar_time) TextView barTime;

    @InjectView(R.id.played) TextView played;
    @InjectView(R.id.duration) TextView durationView;
    @InjectView(R.id.back30) ImageButton back;
    @InjectView(R.id.back15) ImageButton back15;
    @InjectView(R.id.play_pause) ImageButton playPause;
    @InjectView(R.id.play_loading) ProgressBar playLoading;
    @InjectView(R.id.top_play_loading) ProgressBar topPlayLoading;
    @InjectView(R.id.forward30) ImageButton forward;
    @InjectView(R.id.player_img) ImageView cover;
    @InjectView(R.id.seek_bar) SeekBar seekBar;
    @InjectView(R.id.player) FrameLayout player;
    @InjectView(R.id.player_author) TextView playerAuthor;
    @InjectView(R.id.player_title) TextView playerTitle;
    @InjectView(R.id.player_chapter) TextView playerChapter;
    @InjectView(R.id.chapters) ImageButton chapters;
    @InjectView(R.id.top_bar) FrameLayout topBar;

    private String consumerId;

    private String sessionId;
    private String accountId;

    private View rootView;

    /**
     * Shared engine from the app's audio engine; this fragment receives its callbacks only between
     * onResume and onPause.
     */
    PlaybackEngine pbEngine;

    /**
     * Background looper for UpdateUiTask's engine sync and content lookup, keeping that work off
     * the main thread.
     */
    private HandlerThread prepThread;
    private Handler prepHandler;
    /**
     * Created in onCreate, so it posts to the thread running the fragment lifecycle; every view
     * change from the two tasks goes through it.
     */
    Handler uiHandler;

    ContentUtils contentUtils;
    String contentId;
    /**
     * Written by UpdateUiTask on the background thread.
     */
    Content content;
    /**
     * Part and chapter stay null until the engine reports them; UpdateUiTask shows an empty
     * chapter label while both are null.
     */
    Integer part;
    Integer chapter;
    Integer duration;
    Integer position;
    Integer buffered;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private PlayerFragment instance;

    private Runnable updateUI = new UpdateUiTask(this);

    /**
     * False while the user drags the seek bar, so UpdateTimeTask leaves the thumb where the finger
     * put it.
     */
    Boolean updateBar = true;

    private Runnable updateTimeProgress = new UpdateTimeTask(this);
    MiniPlayerActivity parent;
    GestureDetector detector;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must be a MiniPlayerActivity, or this cast throws; the gesture
        // listener and the bar taps reach the activity through this field.
        parent = (MiniPlayerActivity) getActivity();

        // One detector serves both the cover and the mini bar, so a fling on either one expands or
        // collapses the player.
        detector = new GestureDetector(getActivity(), new MyGestureListener(this));

        cover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detector.onTouchEvent(motionEvent);
            }
        });

        // When the detector returns false, the bar's own touch handling still runs, including the
        // click listener that toggles the player.
        miniPlayerBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detector.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Refreshes the content ID, part, chapter and position from the engine only once the engine
     * has started. Duration and buffered are zeroed until the next progress callback supplies
     * them. If the engine throws, the mini bar is hidden, and any fields read before the failure
     * keep their new values.
     */
    final void checkCurrentPlayback() {

        if (pbEngine.started()) {
            try {
                contentId = pbEngine.getCurrentContent();

                part = pbEngine.getCurrentPart();
                chapter = pbEngine.getCurrentChapter();
                // With duration at 0, UpdateTimeTask resets any larger position to 0; e.g.
                // position 5000 shows as 0 until a progress update arrives.
                duration = 0;
                position = pbEngine.getPosition();
                buffered = 0;
            } catch (AudioEngineException e) {
                hideBar();
            }
        }
    }

    public void hideBar() {
        // This null check covers calls made before ButterKnife injection, such as the
        // checkCurrentPlayback call in onCreate.
        if (miniPlayerBar != null)
            miniPlayerBar.setVisibility(View.GONE);
    }

    @Override public void onClick(View view) {
        // Taps do nothing until a content ID is known, whether from checkCurrentPlayback or from
        // an engine callback.
        if (contentId != null && pbEngine != null) {
            if (view.getId() == back.getId()) {
                try {
                    Content content = contentUtils.getContent(contentId, true);
                    Chapter currentChapter = content.getChapter(pbEngine.getCurrentPart(), pbEngine.getCurrentChapter());
                    // Finds the current chapter's index in the content's list; e.g. index 0 gives
                    // -1, which shows the no-previous warning and returns before any jump.
                    int prevChapter = content.chapters.indexOf(currentChapter) - 1;

                    if (prevChapter < 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(getActivity(), R.string.no_previous_chapter_warning, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    } else if (content.chapters.get(prevChapter).downloadStatus == DownloadStatus.NOT_DOWNLOADED) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(getActivity(), R.string.previous_not_downloaded_warning, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                } catch (AudioEngineException e) {
                    e.printStackTrace();
                }
                // The spinner stays up until UpdateUiTask sees the engine in the PLAYING state and
                // calls stopLoading.
                startLoading();
                pbEngine.previousChapter();
            } else if (view.getId() == back15.getId()) {
                // Steps back 15000 on the seek bar's scale, which UpdateTimeTask fills from the
                // engine's position.
                pbEngine.seekTo(seekBar.getProgress() - 15000);
            } else if (view.getId() == playPause.getId() || view.getId() == barControl.getId()) {
                try {
                    // Checks playing first, then paused, and otherwise starts fresh; only the
                    // fresh start reads the saved resume point.
                    if (pbEngine.isPlaying()) {
                        FindawayLog.i("PlayerFragment", "Calling pause.");
                        pbEngine.pause();
                    } else if (pbEngine.isPaused()) {
                        FindawayLog.i("PlayerFragment", "Calling resume.");
                        parent.playerPlayed();
                        pbEngine.resume();
                    } else {
                        FindawayLog.i("PlayerFragment", "Calling play.");
                        parent.playerPlayed();

                        // Each key joins the content ID and a suffix, e.g. "abc" gives
                        // "abcLAST_PART_PLAYED". Missing keys start playback at part 0, chapter 0,
                        // position 0.
                        pbEngine.play(contentId, prefs.getInt(contentId + "LAST_PART_PLAYED", 0), prefs.getInt(contentId + "LAST_CHAPTER_PLAYED", 0), prefs.getInt(contentId + "LAST_POSITION_PLAYED", 0));
                    }
                } catch (AudioEngineException e) {
                    FindawayLog.e("PlayerFragment", "Exception getting playback status: " + e.getMessage());
                }
            } else if (view.getId() == forward.getId()) {
                try {
                    Content content = contentUtils.getContent(contentId, true);
                    Chapter currentChapter = content.getChapter(pbEngine.getCurrentPart(), pbEngine.getCurrentChapter());
                    // Mirrors the back branch: being on the last chapter, or having a next chapter
                    // that isn't downloaded, shows a toast and returns.
                    int nextChapter = content.chapters.indexOf(currentChapter) + 1;
                    if (nextChapter >= content.chapters.size()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(getActivity(), R.string.no_next_chapter_warning, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    } else if (content.chapters.get(nextChapter).downloadStatus == DownloadStatus.NOT_DOWNLOADED) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(getActivity(), R.string.next_not_downloaded_warning, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                } catch (AudioEngineException e) {
                    e.printStackTrace();
                }
                startLoading();
                pbEngine.nextChapter();


            } else if (view.getId() == chapters.getId()) {
                Intent intent = new Intent(getActivity(), ChapterListActivity.class);
                intent.putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID", contentId);
                // The slide animation options need API 16; older devices start the chapter list
                // without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    startActivity(intent, ActivityOptions.makeCustomAnimation(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
                else
                    startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentUtils = new ContentUtils();
        uiHandler = new Handler();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();

        pbEngine = NookAudio.audioEngine.getPlaybackEngine();

        position = 0;
        duration = 0;
        buffered = 0;

        prepThread = new HandlerThread("ContentPrepThread");
        prepThread.start();
        prepHandler = new Handler(prepThread.getLooper());

        // The session and account extras are optional; without arguments both stay null.
        if (getArguments() != null) {
            sessionId = getArguments().getString("com.bn.nook.audio.SESSION");
            accountId = getArguments().getString("com.bn.nook.audio.ACCOUNT");
        }

        // This runs before the views exist, so if the engine throws here, hideBar relies on its
        // null check.
        checkCurrentPlayback();

        consumerId = "YOUR_CONSUMER_ID";
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root and its injected views are kept when the view is recreated, so only
        // the first call inflates. The listeners are set again on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.player, container, false);

            ButterKnife.inject(this, rootView);
        }

        back.setOnClickListener(this);
        back15.setOnClickListener(this);
        playPause.setOnClickListener(this);
        forward.setOnClickListener(this);
        barControl.setOnClickListener(this);
        chapters.setOnClickListener(this);

        ((MiniPlayerActivity) getActivity()).setPlayer(this);

        miniPlayerBar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                parent.togglePlayer();
            }
        });

        seekBar.setOnSeekBarChangeListener(this);

        // When the content is already known, this fills the titles and cover right away instead of
        // waiting for an engine callback.
        if (contentId != null)
            prepHandler.post(updateUI);

        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.togglePlayer();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The content thread started in onCreate ends with the fragment.
        prepThread.quit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Engine callbacks stop while the fragment is paused; onResume registers again and
        // re-syncs through checkCurrentPlayback.
        pbEngine.unregister(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the label here; for progress set in code, UpdateTimeTask
        // sets the label itself.
        if (fromUser)
            played.setText(ContentUtils.getTimeString(progress));
    }

    @Override
    public void onResume() {
        super.onResume();
        pbEngine.register(this);

        checkCurrentPlayback();

        if (contentId != null)
            prepHandler.post(updateUI);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        FindawayLog.d("PlayerFragment", "Setting update to false.");
        updateBar = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateBar = true;

        // Seeks once, to the dragged progress, when the finger lifts, rather than on every change.
        pbEngine.seekTo(seekBar.getProgress());
    }

    @Override
    public void playbackComplete(String contentId) {
        prepHandler.post(updateUI);
        uiHandler.post(updateTimeProgress);
        // After completion the spinner shows until a later UpdateUiTask run sees the engine in the
        // PLAYING state.
        startLoading();
    }

    @Override
    public void playbackFailed(String contentId, int errorCode, String message) {
        prepHandler.post(updateUI);
        uiHandler.post(updateTimeProgress);
    }

    @Override
    public void playbackPaused(String contentId) {
        prepHandler.post(updateUI);
        uiHandler.post(updateTimeProgress);
    }

    @Override
    public void playbackPreparing(String contentId, int part, int chapter) {
        // The preparing, started and progress callbacks store what they report before posting, so
        // the tasks read current values.
        this.contentId = contentId;
        this.part = part;
        this.chapter = chapter;

        prepHandler.post(updateUI);
        uiHandler.post(updateTimeProgress);
    }

    @Override
    public void playbackProgressUpdate(String contentId, int part, int chapter, int duration, int position, int buffered) {
        this.contentId = contentId;
        this.part = part;
        this.chapter = chapter;
        this.duration = duration;
        this.position = position;
        this.buffered = buffered;

        // A progress update only needs the time views, so the content lookup is skipped.
        uiHandler.post(updateTimeProgress);
    }

    @Override
    public void playbackStarted(String contentId, Integer part, Integer chapter) {
        FindawayLog.d("PlayerFragment", "Playback has started.");
        this.contentId = contentId;
        this.part = part;
        this.chapter = chapter;

        prepHandler.post(updateUI);
        uiHandler.post(updateTimeProgress);
    }

    @Override
    public void playbackStopped(String contentId) {

    }

    @Override
    public void seekComplete(String contentId) {
        // Re-registers after a seek; onResume also calls register.
        pbEngine.register(this);
    }

    public void showBar() {
        if (miniPlayerBar != null)
            miniPlayerBar.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread, since both engine callbacks and clicks call this, and does nothing
     * when the fragment is detached. While the spinner shows, the play controls are hidden and the
     * 15 step back is disabled.
     */
    public void startLoading() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    playPause.setVisibility(View.GONE);
                    barControl.setVisibility(View.GONE);
                    back15.setEnabled(false);
                    playLoading.setVisibility(View.VISIBLE);
                    topPlayLoading.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Undoes startLoading: hides both spinners, shows the play controls and enables the 15 step
     * back again.
     */
    public void stopLoading() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    playLoading.setVisibility(View.GONE);
                    topPlayLoading.setVisibility(View.GONE);
                    barControl.setVisibility(View.VISIBLE);
                    playPause.setVisibility(View.VISIBLE);
                    back15.setEnabled(true);
                }
            });
        }
    }
}
