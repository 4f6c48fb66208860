/*
 * Shows the details of one content item above a collapsible player panel driven by the audio
 * engine. onCreate reads the content id from the intent. It puts a PlayerFragment into
 * playerLayout with the platform fragment manager and a DetailsFragment into detailsFrame with the
 * support manager. It then shows or hides the mini player to match the engine's state. Card and
 * purchase callbacks go straight to the details fragment. Playback events, received between
 * onResume and onPause, show or hide the player and tell the fragment whether it is visible.
 * onNewIntent reuses the activity for another content id.
 */
package com.bn.nook.audio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;

public class DetailsActivity extends MiniPlayerActivity implements CardListener, PurchaseListener, PlaybackListener, ValueAnimator.AnimatorUpdateListener {
    private final static String TAG = "DetailsActivity";
    private String mContentId;
    private PlayerFragment player;
    private DetailsFragment detailsFragment;
    private PlaybackEngine pbEngine;
    private Context mContext;
    private boolean sendToPlayer;
    /**
     * True from onNewIntent until onStop. While it is true, back uses the default behaviour and
     * skips the exit animation.
     */
    private boolean newIntent;


    @InjectView(R.id.anchor) FrameLayout mainFrame;

    @InjectView(R.id.playerLayout) FrameLayout playerFrame;

    @Override
    public void cardAdded() {
        detailsFragment.cardAdded();
    }

    @Override
    public void cardUpdated() {
        detailsFragment.cardUpdated();
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onBackPressed() {
        if (!newIntent) {
            // On a fresh launch, the fragment's exit animation runs first.
            // overridePendingTransition(0, 0) then suppresses the window transition so only that
            // animation is seen.
            detailsFragment.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);
        ButterKnife.inject(this);

        Bundle intentExtras = getIntent().getExtras();
        // The launching intent must carry extras; both fragments receive the same bundle.
        mContentId = intentExtras.getString("com.bn.nook.audio.EXTRA_CONTENT_ID");

        mContext = this;

        player = new PlayerFragment();

        player.setArguments(intentExtras);
        getFragmentManager().beginTransaction().replace(R.id.playerLayout, player, "PLAYERFRAGMENT").commit();
        // Passes the player fragment and both frames to the inherited mini-player methods used by
        // showMiniPlayer and collapsePlayer.
        setPlayer(player);
        setMainframe(mainFrame);
        setPlayerFrame(playerFrame);

        detailsFragment = new DetailsFragment();

        detailsFragment.setArguments(getIntent().getExtras());

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.detailsFrame, detailsFragment, "DETAILSFRAGMENT")
                .commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            pbEngine = NookAudio.audioEngine.getPlaybackEngine();
            // Playing, paused or preparing all count as an active session that keeps the mini
            // player on screen.
            if(pbEngine.isPlaying() || pbEngine.isPaused() || pbEngine.isPreparing()) {
                showMiniPlayer();
                detailsFragment.miniPlayerVisible(true);
            }
            else {
                hideMiniPlayer();
                detailsFragment.miniPlayerVisible(false);
            }
        }
        catch (AudioEngineException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntent = true;
        setIntent(intent);
        // The existing details fragment is pointed at the new id instead of being replaced.
        mContentId = getIntent().getExtras().getString("com.bn.nook.audio.EXTRA_CONTENT_ID");
        detailsFragment.updateContentId(mContentId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration is paired with onResume, so playback events arrive only while the activity
        // is in the foreground.
        pbEngine.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        pbEngine.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After the activity has been stopped, back uses the exit animation again.
        newIntent = false;
    }

    @Override
    public void purchaseFailed(String contentId, String message) {
        detailsFragment.purchaseFailed(contentId, message);
    }

    @Override
    public void purchaseStarted(String contentId, String message) {
        detailsFragment.purchaseStarted(contentId, message);
    }

    @Override
    public void purchaseSuccess(String contentId, String title, String promoType) {
        detailsFragment.purchaseSuccess(contentId, title, promoType);
    }

    @Override
    public void playbackComplete(String id) {
        try {
            ContentUtils contentUtils = new ContentUtils();
            // The content is reloaded with the true flag so its chapter list is available. The
            // player hides only when the finished part is the last part of the last chapter. For
            // example, if the last entry is chapter 12 part 2 and the engine is on chapter 12 part
            // 2, the player collapses and hides 500 ms later.
            Content content = contentUtils.getContent(pbEngine.getCurrentContent(), true);
            Chapter last = content.chapters.get(content.chapters.size() - 1);

            // hide the player once the last part of the last chapter has finished
            if (last.chapterNumber.equals(pbEngine.getCurrentChapter()) && last.partNumber.equals(pbEngine.getCurrentPart())) {
                collapsePlayer();
                // The delay gives the collapse time to run before the frame is hidden.
                uiHandler.postDelayed(hidePlayer, 500);
                detailsFragment.miniPlayerVisible(false);
            }
        }
        catch (AudioEngineException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playbackFailed(String contentId, int errorType, String message) {}

    @Override
    public void playbackPaused(String id) {}

    @Override
    public void playbackPreparing(String id, int part, int chapter) {
        // Progress ticks arrive often, so showing is posted only while the frame is actually
        // hidden.
        if(playerFrame.getVisibility() != View.VISIBLE) {
            uiHandler.post(showPlayer);
            detailsFragment.miniPlayerVisible(true);
        }
    }

    @Override
    public void playbackProgressUpdate(String id, int partNumber, int chapterNumber, int duration, int position, int buffered) {
        if(playerFrame.getVisibility() != View.VISIBLE) {
            // Show the player if it's not visible
            uiHandler.post(showPlayer);
            detailsFragment.miniPlayerVisible(true);
        }
    }

    @Override
    public void playbackStarted(String id, Integer partNumber, Integer chapterNumber) {
        uiHandler.post(showPlayer);
        detailsFragment.miniPlayerVisible(true);
    }

    @Override
    public void seekComplete(String id) {}

    @Override
    public void playbackStopped(String id) {
        // Stop events for other content are ignored; the player hides only for the content shown
        // here.
        if(mContentId == null) return;
        if(id.equals(mContentId)) {
            uiHandler.post(hidePlayer);
            detailsFragment.miniPlayerVisible(false);
        }
    }

    @Override
    public void playerPlayed() {
        // Starting the full player stops any sample playing in the details view.
        detailsFragment.stopSample();
    }

}
