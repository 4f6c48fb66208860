package com.bn.nook.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A screen with a player frame under its main frame. The frame shows the PlayerFragment as a mini
 * bar; expanding animates the frame's height up to its parent's, where the full player shows, and
 * collapsing brings it back to its own layout height.
 */
public abstract class MiniPlayerActivity extends NookBaseActivity implements ValueAnimator.AnimatorUpdateListener {

    private static final long PLAYER_ANIMATION_DURATION_MS = 300;

    // Set at construction, since subclasses may post to it before onCreate ends.
    Handler uiHandler = new Handler(Looper.getMainLooper());

    Runnable showPlayer = new Runnable() {
        @Override
        public void run() {
            showMiniPlayer();
        }
    };

    Runnable hidePlayer = new Runnable() {
        @Override
        public void run() {
            hideMiniPlayer();
        }
    };

    FrameLayout mainFrame;
    private FrameLayout playerFrame;
    private PlayerFragment player;
    private boolean playerExpanded;
    // The frame's layout height and its drawn height before expanding, given back on collapse.
    private int collapsedHeight;
    private int collapsedPixels;
    private ValueAnimator playerAnimator;

    /**
     * Called when the full player starts playing, so the screen can stop its samples.
     */
    abstract void playerPlayed();

    /**
     * May be null until the fragment has made its view; the fragment then sets itself.
     */
    void setPlayer(PlayerFragment player) {
        this.player = player;
    }

    void setMainframe(FrameLayout mainFrame) {
        this.mainFrame = mainFrame;
    }

    void setPlayerFrame(FrameLayout playerFrame) {
        this.playerFrame = playerFrame;
    }

    /**
     * Engine callbacks call this on the engine's threads; the views change on the UI thread.
     */
    public void showMiniPlayer() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(showPlayer);
            return;
        }
        if (playerFrame != null) {
            playerFrame.setVisibility(View.VISIBLE);
        }
        if (player != null) {
            player.showBar();
        }
    }

    /**
     * An expanded player is collapsed first, so it shows as the mini bar when shown again.
     */
    public void hideMiniPlayer() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(hidePlayer);
            return;
        }
        if (playerExpanded) {
            collapsePlayer();
        }
        if (playerFrame != null) {
            playerFrame.setVisibility(View.GONE);
        }
    }

    boolean miniPlayerVisible() {
        return playerFrame != null && playerFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Grows the player frame to the height of its parent and hides the action bar and the mini
     * bar, leaving the full player on screen.
     */
    void expandPlayer() {
        if (playerExpanded || playerFrame == null || playerFrame.getParent() == null) {
            return;
        }
        playerExpanded = true;
        // A collapse still running ends first, putting the layout height back; the drawn height
        // is then kept from before that collapse.
        boolean settled = playerAnimator == null || !playerAnimator.isRunning();
        if (!settled) {
            playerAnimator.cancel();
        }
        collapsedHeight = playerFrame.getLayoutParams().height;
        if (settled) {
            collapsedPixels = playerFrame.getHeight();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (player != null) {
            player.hideBar();
        }
        // At the end the frame follows its parent, which grows once the action bar is gone.
        animatePlayer(playerFrame.getHeight(), ((View) playerFrame.getParent()).getHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (playerExpanded) {
                    setPlayerHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        });
    }

    /**
     * Shrinks the player frame back to its layout height and shows the mini bar and the action bar
     * again.
     */
    void collapsePlayer() {
        if (!playerExpanded || playerFrame == null) {
            return;
        }
        playerExpanded = false;
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        if (player != null) {
            player.showBar();
        }
        animatePlayer(playerFrame.getHeight(), collapsedPixels, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setPlayerHeight(collapsedHeight);
            }
        });
    }

    void togglePlayer() {
        if (playerExpanded) {
            collapsePlayer();
        } else {
            expandPlayer();
        }
    }

    private void animatePlayer(int from, int to, Animator.AnimatorListener listener) {
        if (playerAnimator != null) {
            playerAnimator.cancel();
        }
        playerAnimator = ValueAnimator.ofInt(from, to);
        playerAnimator.setDuration(PLAYER_ANIMATION_DURATION_MS);
        playerAnimator.addUpdateListener(this);
        if (listener != null) {
            playerAnimator.addListener(listener);
        }
        playerAnimator.start();
    }

    /**
     * Each frame of the expand or collapse animation sets the player frame's height.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setPlayerHeight((Integer) animation.getAnimatedValue());
    }

    private void setPlayerHeight(int height) {
        ViewGroup.LayoutParams params = playerFrame.getLayoutParams();
        params.height = height;
        playerFrame.setLayoutParams(params);
    }
}
