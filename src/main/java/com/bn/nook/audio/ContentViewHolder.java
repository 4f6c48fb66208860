/*
 * Binds one audiobook list row to the audio engine's state and keeps its buttons current. The
 * constructor injects the row's views. register() subscribes to local purchase broadcasts, the
 * book-list-changed broadcast, download events and playback events. recycle() undoes those
 * subscriptions when the row layout asks this holder to unregister. Download callbacks refresh
 * only for this row's contentId, while playback callbacks refresh on any event. updateViews
 * reloads the Content, then on the UI thread clears purchase flags and picks either play/pause or
 * sample/download buttons, recording each button's action and content id in view tags.
 */
package com.bn.nook.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bn.nook.util.TintableImageView;
import com.bn.nook.util.UnregisterLinearLayout;
import com.norleno.audioengine.DownloadListener;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;

/**
 * The UnregisterListener hook lets the row layout trigger recycle() through shouldUnregister().
 */
public class ContentViewHolder implements UnregisterListener, DownloadListener, PlaybackListener {
    private static final String TAG = "ContentViewHolder";
    /**
     * This must be an Activity, because updateViews casts it to post work to the UI thread.
     */
    Context mContext;

    @InjectView(R.id.list_item_cover) TintableImageView cover;
    @InjectView(R.id.list_item_title) TextView title;
    @InjectView(R.id.action_button_1) TextView actionButton;
    @InjectView(R.id.sample_button_1) TextView sampleButton;
    @InjectView(R.id.list_item_author) TextView author;
    @InjectView(R.id.list_item_spinner) ProgressBar spinner;

    /**
     * The row's root layout; the constructor registers this holder with it so the layout can call
     * shouldUnregister().
     */
    @InjectView(R.id.list_item) UnregisterLinearLayout listItem;

    private final LocalBroadcastManager broadcastManager;
    /**
     * One editor shared by every update; each remove is applied on its own.
     */
    final SharedPreferences.Editor prefsEditor;
    private final SharedPreferences appSharedPrefs;
    /**
     * Set only in register(), so it stays null before that; recycle() checks for null for this
     * reason.
     */
    PlaybackEngine pbEngine;
    /**
     * Identifies the content this row shows. It is compared with event ids and used as the prefix
     * of the purchase flag keys. The broadcast receiver calls equals on it, so it must be assigned
     * before a purchase broadcast arrives.
     */
    String contentId;

    public ContentViewHolder(Context context, View itemView) {
        // Injection has to run first, because listItem is null until ButterKnife fills it.
        ButterKnife.inject(this, itemView);
        listItem.setUnregisterListener(this);
        mContext = context;

        broadcastManager = LocalBroadcastManager.getInstance(mContext);

        appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.mContext);
        prefsEditor = appSharedPrefs.edit();
    }

    @Override
    public void deleteCompleted(String contentId) {
        // The engine reports events for all content, so each download callback ignores ids that
        // are not this row's.
        if(contentId.equals(this.contentId)) updateViews();
    }

    @Override
    public void deleteFailed(String contentId, Integer reason, String message) {
        if(contentId.equals(this.contentId)) updateViews();
    }

    @Override
    public void downloadCancelled(String contentId) {
        if(contentId.equals(this.contentId)) updateViews();
    }

    @Override
    public void downloadComplete(String contentId, Integer partNumber, Integer chapterNumber) {
        if(contentId.equals(this.contentId)) updateViews();
    }

    @Override
    public void downloadFailed(String contentId, Integer reason, String message) {
        if(contentId.equals(this.contentId)) updateViews();
    }

    @Override
    public void downloadPaused(String contentId) {
        if(contentId.equals(this.contentId)) updateViews();
    }

    @Override
    public void downloadStarted(String contentId, Integer partNumber, Integer chapterNumber) {
        if(contentId.equals(this.contentId)) updateViews();
    }

    @Override
    public void downloadStatus(String contentId, Long totalBytes, Long bytesDownloaded) {}

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void playbackFailed(String contentId, int errorType, String message) {
        // Playback callbacks refresh without checking the id, because a different book starting or
        // stopping can change whether this row shows pause or play.
        updateViews();
    }

    @Override
    public void shouldUnregister() {
        recycle();
    }

    @Override
    public void seekComplete(String contentId) {
    }

    @Override
    public void playbackComplete(String id) {
        updateViews();
    }

    @Override
    public void playbackPreparing(String id, int part, int chapter) {
        updateViews();
    }

    @Override
    public void playbackPaused(String id) {
        updateViews();
    }

    @Override
    public void playbackProgressUpdate(String id, int partNumber,
                                       int chapterNumber, int duration, int position, int buffered) {

    }

    @Override
    public void playbackStarted(String id, Integer partNumber, Integer chapterNumber) {
        updateViews();
    }

    @Override
    public void playbackStopped(String id) {
        updateViews();
    }

    /**
     * Reverses register(). One unregisterReceiver call removes the receiver from all four filters
     * it was registered with.
     */
    public void recycle() {
        // set the cover to null
        cover.setImageBitmap(null);
        NookAudio.audioEngine.getDownloadEngine().unregister(this);
        if(pbEngine != null) pbEngine.unregister(this);
        broadcastManager.unregisterReceiver(mMessageReceiver);
    }

    /**
     * The same receiver is registered under four separate filters. This must run before
     * updateViews reaches the downloaded branch, which reads pbEngine.
     */
    public void register() {
        broadcastManager.registerReceiver(mMessageReceiver, new IntentFilter("com.bn.nook.audio.PURCHASE_STARTED"));
        broadcastManager.registerReceiver(mMessageReceiver, new IntentFilter("com.bn.nook.audio.PURCHASE_SUCCESS"));
        broadcastManager.registerReceiver(mMessageReceiver, new IntentFilter("com.bn.nook.audio.PURCHASE_FAILED"));
        broadcastManager.registerReceiver(mMessageReceiver,
                new IntentFilter(
                        mContext.getResources().getString(R.string.BOOK_LIST_CHANGED_NAME)));

        NookAudio.audioEngine.getDownloadEngine().register(this);

        // register listener to handle playback events
        pbEngine = NookAudio.audioEngine.getPlaybackEngine();
        pbEngine.register(this);
    }

    /**
     * Looks up the content on the calling thread with getContent(contentId, false) and returns
     * quietly if nothing is found. Engine errors from the lookup are only printed. All view
     * changes are posted to the UI thread.
     */
    public void updateViews() {
        ContentUtils contentUtils = new ContentUtils();
        try {
            final Content content = contentUtils.getContent(contentId, false);

            if(content == null) return;

            // update the UI -- MUST do this on the main thread
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clear the purchase flags for this content in SharedPrefs
                    prefsEditor.remove(contentId+".purchasing").apply();
                    prefsEditor.remove(contentId+".purchased").apply();


                    DownloadStatus downloadStatus = content.downloadStatus;
                    new StringBuilder("Download status for ").append(content.title).append(" is ").append(downloadStatus.name());
                    // Once we're downloading, show a play/pause button instead (tag it to reflect the current playback state)
                    if(downloadStatus == DownloadStatus.DOWNLOAD_REQUESTED
                            || downloadStatus == DownloadStatus.DOWNLOADED
                            || downloadStatus == DownloadStatus.DOWNLOADING
                            || downloadStatus == DownloadStatus.PAUSED
                            || downloadStatus == DownloadStatus.PAUSE_REQUESTED) {
                        try {
                            new StringBuilder("Current playback state is ").append(pbEngine.getState().name())
                                    .append(" for content ").append(pbEngine.getCurrentContent())
                                    .append(" and we're checking against ").append(contentId);
                            // Pause is shown only when the engine's current content is this row's
                            // content and it is playing. If another book is playing, this row
                            // shows play.
                            if(pbEngine.getCurrentContent() != null && pbEngine.getCurrentContent().equals(content._id) && pbEngine.isPlaying()) {
                                actionButton.setText(mContext.getResources().getString(R.string.button_label_pause));
                                actionButton.setTag(R.id.action_tag, "pause");
                            }
                            else{
                                actionButton.setText(mContext.getResources().getString(R.string.button_label_play));
                                actionButton.setTag(R.id.action_tag, "play");
                            }
                        } catch (AudioEngineException e) {
                            // On an engine error the label falls back to play, and the action tag
                            // keeps whatever value it had before.
                            Log.e(TAG, "ERROR! ERROR! "+e.getMessage());
                            actionButton.setText(mContext.getResources().getString(R.string.button_label_play));
                        }
                        // INVISIBLE rather than GONE, so the hidden sample button still takes up
                        // its space in the row.
                        sampleButton.setVisibility(View.INVISIBLE);
                        actionButton.setTag(R.id.contentId_tag, content._id);
                    }
                    else // Show the Sample and Download buttons instead
                    {
                        /* Show the sample button and tag it with the sample URL */
                        sampleButton.setVisibility(View.VISIBLE);
                        sampleButton.setTag(R.id.contentId_tag, content._id);
                        // Click handling reads the sample URL and the "sample" action from these
                        // tags.
                        sampleButton.setTag(R.id.sampleUrl_tag, content.sampleUrl);
                        sampleButton.setTag(R.id.action_tag, "sample");

                        // Show a Download button
                        actionButton.setText("Download");
                        actionButton.setTag(R.id.contentId_tag, content._id);
                        actionButton.setTag(R.id.action_tag, "download");
                    }

                    /* We always show the action button and hide the spinner. */
                    actionButton.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                }
            });
        }
        catch (AudioEngineException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles purchase and list-change broadcasts. Work is posted to the main looper so views are
     * only touched on the UI thread.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals("com.bn.nook.audio.PURCHASE_STARTED")) {
                        // Only the row whose id matches the extra reacts. The intent must carry
                        // extras, since getExtras() is dereferenced directly.
                        if (contentId.equals(intent.getExtras().getString("com.bn.nook.audio.EXTRA_CONTENT_ID"))) {
                            actionButton.setVisibility(View.GONE);
                            spinner.setVisibility(View.VISIBLE);
                        }
                    } else if (intent.getAction().equals("com.bn.nook.audio.PURCHASE_SUCCESS")) {
                        // On success the spinner stays visible. Any later updateViews hides it,
                        // because that method always ends with the spinner GONE.
                        if (contentId.equals(intent.getExtras().getString("com.bn.nook.audio.EXTRA_CONTENT_ID"))) {
                        }
                    } else if (intent.getAction().equals("com.bn.nook.audio.PURCHASE_FAILED")) {
                        if (contentId.equals(intent.getExtras().getString("com.bn.nook.audio.EXTRA_CONTENT_ID"))) {
                            actionButton.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }
                    } else if (intent.getAction().equals(context.getResources().getString(R.string.BOOK_LIST_CHANGED_NAME))) {
                        updateViews();
                    }
                }
            });
        }
    };
}
