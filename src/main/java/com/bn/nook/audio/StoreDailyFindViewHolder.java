/*
 * Drives one daily-find promo row in the store: it binds the row's views, sizes the blurred cover
 * and shadow, and keeps an action button showing Download, Play or Pause for contentId. register()
 * subscribes the holder to purchase broadcasts, the download engine and the playback engine, and
 * each relevant event ends in updateViews(), which rereads the content on the UI thread. recycle()
 * undoes those subscriptions and is also reached through shouldUnregister() when the promo layout
 * asks. contentId is assigned from outside and must be set before register(), since the receiver
 * and callbacks compare against it.
 */
package com.bn.nook.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bn.nook.util.UnregisterRelativeLayout;
import com.norleno.audioengine.DownloadListener;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;

public class StoreDailyFindViewHolder implements UnregisterListener, DownloadListener, PlaybackListener {
    /**
     * Id of the content this row shows; download callbacks and purchase broadcasts for other ids
     * are ignored.
     */
    String contentId;
    private static final String TAG = "StorePromoViewHolder";

    TextView title;
    ImageView cover;
    TextView author;
    TextView actionButton;
    ImageView blurredCover;
    ImageView shadowOverlay;
    ProgressBar spinner;
    FrameLayout coverHolder;
    UnregisterRelativeLayout promo;
    LinearLayout findHolder;

    /**
     * Assigned only in register(), so recycle() and updateViews() expect register() to have run
     * first.
     */
    PlaybackEngine pbEngine;

    /**
     * One editor kept for the holder's lifetime; updateViews() applies its key removals through
     * it.
     */
    final SharedPreferences.Editor prefsEditor;
    private final LocalBroadcastManager broadcastManager;
    private final SharedPreferences appSharedPrefs;
    Context mContext;

    public StoreDailyFindViewHolder(Context context, View convertView) {
        ButterKnife.inject(this, convertView);
        // Lets the promo layout trigger recycle() through shouldUnregister().
        promo.setUnregisterListener(this);
        mContext = context;
        //Init the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(mContext);

        // get shared preferences
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefsEditor = appSharedPrefs.edit();

        // Stays 0 if the theme defines no actionBarSize, which leaves the heights at plain 192dp
        // and the top padding at zero.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, mContext.getResources().getDisplayMetrics());
        }

        // Converts 192dp to pixels with rounding: density 2.0 gives 192*2+0.5 = 384.5, truncated
        // to 384, and a 112px action bar makes 496px. Until setFirst is called, the constructor
        // applies the same layout as setFirst(true).
        float scale = mContext.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (192 * scale + 0.5f) + actionBarHeight);
        blurredCover.setLayoutParams(params);

        // the shadow uses the same 192dp height so it ends where the blurred cover ends
        RelativeLayout.LayoutParams paramsShadow = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (192 * scale + 0.5f) + actionBarHeight);
        shadowOverlay.setLayoutParams(paramsShadow);
        // Pads the content down by the same action bar height that was added to the cover and
        // shadow heights.
        findHolder.setPadding(0, actionBarHeight, 0, 0);
    }

    /**
     * Each download-engine callback below follows one pattern: it compares the id with contentId
     * and then refreshes through updateViews().
     */
    @Override
    public void deleteCompleted(String content_id) {
        if (content_id.equals(contentId)) {
            updateViews();
        }
    }

    @Override
    public void deleteFailed(String content_id, Integer error_code, String error_message) {
        if (content_id.equals(contentId)) {
            updateViews();
        }
    }

    @Override
    public void downloadCancelled(String content_id) {
        if (content_id.equals(contentId)) {
            updateViews();
        }
    }

    @Override
    public void downloadComplete(String content_id, Integer part_number, Integer chapter_number) {
        if (content_id.equals(contentId)) {
            updateViews();
        }
    }

    @Override
    public void downloadFailed(String content_id, Integer error_code, String error_message) {
        if (content_id.equals(contentId)) {
            updateViews();
        }
    }

    @Override
    public void downloadPaused(String content_id) {
        if (content_id.equals(contentId)) {
            updateViews();
        }
    }

    @Override
    public void downloadStarted(String content_id, Integer part_number, Integer chapter_number) {
        if (content_id.equals(contentId)) {
            updateViews();
        }
    }

    /**
     * Byte-progress updates are ignored, so the button changes only on status events such as
     * start, pause, completion or failure.
     */
    @Override
    public void downloadStatus(String content_id, Long total_bytes, Long downloaded_bytes) {

    }

    @Override
    protected void finalize() throws Throwable {
        // Releases only the download-engine registration if the holder is collected without
        // recycle().
        NookAudio.audioEngine.getDownloadEngine().unregister(this);
        super.finalize();
    }

    /**
     * Playback callbacks refresh without an id check, because play or pause on any content can
     * change whether this row's content is the one playing, and updateViews() picks Play or Pause
     * from the engine's current content.
     */
    @Override
    public void playbackComplete(String content_id) {
        updateViews();
    }

    @Override
    public void playbackFailed(String content_id, int error_code, String error_message) {
        updateViews();
    }

    @Override
    public void playbackPaused(String content_id) {
        updateViews();
    }

    @Override
    public void playbackPreparing(String content_id, int part_number, int chapter_number) {
        updateViews();
    }

    /**
     * Position updates do not affect the button, so they are ignored.
     */
    @Override
    public void playbackProgressUpdate(String content_id, int part_number, int chapter_number, int duration, int position, int buffered) {

    }

    @Override
    public void playbackStarted(String content_id, Integer part_number, Integer chapter_number) {
        updateViews();
    }

    @Override
    public void playbackStopped(String content_id) {
        updateViews();
    }

    public void recycle() {
        // Clears the cover so a reused row does not show the previous image.
        cover.setImageBitmap(null);
        NookAudio.audioEngine.getDownloadEngine().unregister(this);
        pbEngine.unregister(this);
        // LocalBroadcastManager drops every filter registered for this receiver in one call, which
        // undoes all four registrations made in register().
        broadcastManager.unregisterReceiver(mMessageReceiver);
    }

    /**
     * Pairs with recycle(), which removes each registration added here.
     */
    public void register() {
        broadcastManager.registerReceiver(mMessageReceiver,
                new IntentFilter("com.bn.nook.audio.PURCHASE_STARTED")); //Register with an Intent Filter
        broadcastManager.registerReceiver(mMessageReceiver,
                new IntentFilter("com.bn.nook.audio.PURCHASE_SUCCESS")); //Register with an Intent Filter
        broadcastManager.registerReceiver(mMessageReceiver,
                new IntentFilter("com.bn.nook.audio.PURCHASE_FAILED")); //Register with an Intent Filter
        broadcastManager.registerReceiver(mMessageReceiver,
                new IntentFilter(mContext.getResources().getString(R.string.pct_action))); //Register with an Intent Filter
        NookAudio.audioEngine.getDownloadEngine().register(this);
        pbEngine = NookAudio.audioEngine.getPlaybackEngine();
        pbEngine.register(this);
    }

    @Override
    public void seekComplete(String content_id) {

    }

    /**
     * When isFirst is true, it reapplies the constructor layout: heights of 192dp plus the action
     * bar height and top padding of that height. When false, it uses a plain 192dp height, for
     * example 384px at density 2.0, and removes the padding. A null Boolean fails on unboxing.
     */
    public void setFirst(Boolean isFirst) {
        if (isFirst) {
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, mContext.getResources().getDisplayMetrics());
            }

            float scale = mContext.getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) (192 * scale + 0.5f) + actionBarHeight);
            blurredCover.setLayoutParams(params);

            // the shadow uses the same 192dp height so it ends where the blurred cover ends
            RelativeLayout.LayoutParams paramsShadow = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) (192 * scale + 0.5f) + actionBarHeight);
            shadowOverlay.setLayoutParams(paramsShadow);
            findHolder.setPadding(0, actionBarHeight, 0, 0);

        } else {
            float scale = mContext.getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, (int) (192 * scale + 0.5f));
            blurredCover.setLayoutParams(params);

            // the shadow uses the same 192dp height so it ends where the blurred cover ends
            RelativeLayout.LayoutParams paramsShadow = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, (int) (192 * scale + 0.5f));
            shadowOverlay.setLayoutParams(paramsShadow);
            findHolder.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void shouldUnregister() {
        recycle();
    }

    /**
     * Requires mContext to be an Activity, because the work is posted with runOnUiThread so that
     * callbacks from any thread can touch the views.
     */
    public void updateViews() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContentUtils utils = new ContentUtils();
                Content content = null;
                try {
                    // If the lookup throws or finds nothing, content stays null and the row is
                    // left as it is, spinner included.
                    content = utils.getContent(contentId, false);
                } catch (AudioEngineException e) {
                    e.printStackTrace();
                }

                if (content != null) {
                    // Once the content is known locally, the purchasing and purchased flags stored
                    // under its id are cleared.
                    prefsEditor.remove(contentId + ".purchasing").apply();
                    prefsEditor.remove(contentId+".purchased").apply();

                    DownloadStatus status = content.downloadStatus;
                    // Any status from a requested download through paused counts as on the device,
                    // so the button offers playback; every other status shows Download.
                    Boolean isDownloaded = status == DownloadStatus.DOWNLOAD_REQUESTED || status == DownloadStatus.DOWNLOADED || status == DownloadStatus.DOWNLOADING ||
                            status == DownloadStatus.PAUSED || status == DownloadStatus.PAUSE_REQUESTED;
                    if (isDownloaded) {
                        try {
                            // Pause appears only when the engine's current content is this one and
                            // it is playing; otherwise the button shows Play.
                            if (pbEngine.getCurrentContent() != null && pbEngine.getCurrentContent().equals(content._id) && pbEngine.isPlaying()) {
                                actionButton.setText(mContext.getResources().getString(R.string.pause_string));
                                actionButton.setTag(R.id.action_tag, "pause");
                            } else {
                                actionButton.setText(mContext.getResources().getString(R.string.play_string));
                                actionButton.setTag(R.id.action_tag, "play");
                            }
                        } catch (AudioEngineException e) {
                            // The text falls back to play, but the action tag keeps its previous
                            // value.
                            Log.e(TAG, "ERROR! ERROR! " + e.getMessage());
                            actionButton.setText(mContext.getResources().getString(R.string.play_string));
                        }

                        actionButton.setTag(R.id.contentId_tag, content._id);
                    } else {
                        actionButton.setText("Download");
                        actionButton.setTag(R.id.contentId_tag, content._id);
                        actionButton.setTag(R.id.action_tag, "download");
                    }
                    // Shows the button again and hides any spinner left from a purchase start.
                    actionButton.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reacts to purchase broadcasts and refreshes the action button
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // The work is posted to the main looper so the view changes run on the UI thread.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Create a new Handler to post events to the main event thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // This is the runnable we'll be posting to the main thread
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals("com.bn.nook.audio.PURCHASE_STARTED")) {
                        Bundle extras = intent.getExtras();
                        String extraContentId = extras.getString("com.bn.nook.audio.EXTRA_CONTENT_ID");
                        // contentId must be non-null here because equals is called on it; a
                        // missing extra simply fails the match.
                        if (contentId.equals(extraContentId)) {
                            // Hides the button behind a spinner while a purchase of this content
                            // runs.
                            actionButton.setVisibility(View.GONE);
                            spinner.setVisibility(View.VISIBLE);
                        }
                    } else if (intent.getAction().equals("com.bn.nook.audio.PURCHASE_SUCCESS")) {
                        Bundle extras = intent.getExtras();
                        String extraContentId = extras.getString("com.bn.nook.audio.EXTRA_CONTENT_ID");
                        // A matching success changes nothing here; the spinner stays until
                        // updateViews() runs on a later event, such as the pct_action broadcast or
                        // a download callback.
                        if (contentId.equals(extraContentId)) {
                        }
                    } else if (intent.getAction().equals("com.bn.nook.audio.PURCHASE_FAILED")) {
                        Bundle extras = intent.getExtras();
                        String extraContentId = extras.getString("com.bn.nook.audio.EXTRA_CONTENT_ID");
                        if (contentId.equals(extraContentId)) {
                            // On failure, the button is shown and the spinner hidden without
                            // rereading the content.
                            actionButton.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }
                    } else if (intent.getAction().equals(context.getResources().getString(R.string.pct_action))) {
                        // This action has no id check and refreshes the row whatever content it
                        // names.
                        updateViews();
                    }
                }
            };
            // Execute the runnable in the main thread by posting it into the main thread's event loop.
            mainHandler.post(myRunnable);


        }
    };
}
