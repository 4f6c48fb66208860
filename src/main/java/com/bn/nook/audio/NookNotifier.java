/*
 * Shows the system notifications and the lock-screen remote control for audiobook playback and
 * downloads, acting as both the playback and the download listener of the audio engine. Download
 * callbacks are queued on a private background handler thread. There, one NotificationCompat
 * builder per content id is created when a download starts, updated with a percent bar, and
 * finished on completion or failure; the id of each download notification is the content id's
 * position in a list. Playback callbacks record the current part and chapter, rebuild one ongoing
 * player notification with a standard and an expanded RemoteViews, and push metadata and play
 * state to a RemoteControlClient. Each progress callback saves the playback position to default
 * shared preferences, and those values are removed when the last chapter completes.
 */
package com.bn.nook.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.norleno.audioengine.DownloadListener;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Download state is reached from two threads: the notification thread runs getContent and
 * getNotificationId, and downloadCancelled and downloadPaused call getNotificationId on the
 * caller's thread, so mContentCache and mNotificationIds are plain collections shared by both.
 */
public class NookNotifier implements PlaybackListener, DownloadListener {

    private static final String TAG = "NookNotifier";
    private ContentUtils mContentUtils;

    /**
     * Content by id, filled lazily by getContent; a lookup that throws stores nothing, so the next
     * call tries again.
     */
    private HashMap<String, Content> mContentCache;
    /**
     * A content id's position in this list is its download notification id. Entries are only
     * appended here, so an id keeps its number for the life of this object, and the first content
     * seen gets 0.
     */
    private ArrayList<String> mNotificationIds;
    /**
     * Last whole percent sent for each content, so downloadStatus posts an update only when the
     * percent changes.
     */
    private HashMap<String, Integer> mDisplayedProgress;
    NotificationManager mNotificationManager;
    RemoteControlClient remoteControlClient;
    private ComponentName remoteReceiver;

    private Handler mNotificationHandler;
    private Handler mMainHandler;
    Context mContext;
    /**
     * Builder per content id, added by downloadStarted and removed by finishNotification; its
     * presence gates both progress and finish updates.
     */
    Hashtable<String, NotificationCompat.Builder> mDownloadBuilders;

    private NotificationCompat.Builder playerBuilder;
    private PlaybackEngine pbEngine;
    private final AudioManager am;

    /**
     * Set by playbackPreparing and playbackStarted and read by the views and the remote client to
     * pick the chapter shown; playbackPaused reuses whatever values were set last.
     */
    int currentPart;
    int currentChapter;

    private PendingIntent skipPendingIntent;
    private PendingIntent pausePendingIntent;
    private PendingIntent nextPendingIntent;
    private PendingIntent previousPendingIntent;
    private PendingIntent exitPendingIntent;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Appended to a content id to make per-content preference keys, so content "abc" stores its
     * part under "abcLAST_PART_PLAYED".
     */
    public static final String LAST_PART_PLAYED = "LAST_PART_PLAYED";
    public static final String LAST_CHAPTER_PLAYED = "LAST_CHAPTER_PLAYED";
    public static final String LAST_POSITION_PLAYED = "LAST_POSITION_PLAYED";
    public static final String LAST_CONTENT_PLAYED = "LAST_CONTENT_PLAYED";

    /**
     * Needs the engine from NookAudio.audioEngine to exist already, because the playback engine is
     * fetched during construction.
     */
    public NookNotifier(Context notificationContext) {
        mContext = notificationContext;
        mContentUtils = new ContentUtils();
        mContentCache = new HashMap<String, Content>();
        mNotificationIds = new ArrayList<String>();
        mDisplayedProgress = new HashMap<String, Integer>();
        mDownloadBuilders = new Hashtable<String, NotificationCompat.Builder>();
        mNotificationManager = (NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        // Cancels every notification this app has showing, so no stale download or player
        // notification remains when a new notifier starts.
        mNotificationManager.cancelAll();

        am = (AudioManager)mContext.getSystemService(mContext.AUDIO_SERVICE);
        // Runs after am is assigned because setupRemoteClient registers through it.
        setupRemoteClient();

        pbEngine = NookAudio.audioEngine.getPlaybackEngine();

        mMainHandler = new Handler(notificationContext.getMainLooper());

        prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        editor = prefs.edit();

        // The download notification work and the blocking cover loads run on this thread, one at a
        // time and in the order they were posted.
        HandlerThread thread = new HandlerThread("NotifiationThread");
        thread.start();
        mNotificationHandler = new Handler(thread.getLooper());

        // Each button broadcast carries a key-up event. All five use request code 0 but have
        // distinct actions, so they remain separate PendingIntents; the skip action carries the
        // rewind key code.
        Intent skipIntent = new Intent("com.bn.nook.audio.player.skip");
        skipIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND));
        skipPendingIntent = PendingIntent.getBroadcast(mContext, 0, skipIntent, 0);
        Intent toggleIntent = new Intent("com.bn.nook.audio.player.toggle");
        toggleIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        pausePendingIntent = PendingIntent.getBroadcast(mContext, 0, toggleIntent, 0);
        Intent nextIntent = new Intent("com.bn.nook.audio.player.next");
        nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        nextPendingIntent = PendingIntent.getBroadcast(mContext, 0, nextIntent, 0);
        Intent previousIntent = new Intent("com.bn.nook.audio.player.previous");
        previousIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        previousPendingIntent = PendingIntent.getBroadcast(mContext, 0, previousIntent, 0);
        Intent closeIntent = new Intent("com.bn.nook.audio.player.close");
        closeIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_CLOSE));
        exitPendingIntent = PendingIntent.getBroadcast(mContext, 0, closeIntent, 0);

    }

    /**
     * Fixed id shared by the player notification and the image loader's RemoteViews targets, so
     * loaded cover art updates the same notification.
     */
    public static int PLAYER_NOTIFICATION_ID = 1234567890;

    /**
     * Content of the current playback, replaced in playbackPreparing only when the content id
     * changes.
     */
    Content mNowPlaying;

    /**
     * The builder is created once and reused until playbackComplete sets it to null. Each call
     * builds a fresh Notification and then replaces its content intent and views; the views take
     * part and chapter from currentPart and currentChapter. The call reads mNowPlaying.contentId,
     * so mNowPlaying must be set first.
     */
    private Notification createPlayerNotification(int part, int chapter, Boolean playing) {
        if (playerBuilder == null) {
            playerBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_stat_notification);
            playerBuilder.setContentTitle("Now Playing");
            playerBuilder.setOngoing(true);
            playerBuilder.setOnlyAlertOnce(true);
        }

        Notification notification = playerBuilder.build();

        Intent resultIntent = new Intent(NookAudio.getInstance(), DetailsActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID", mNowPlaying.contentId);
        // A time-based request code gives each PendingIntent its own identity, and
        // FLAG_CANCEL_CURRENT replaces any matching one, so the extra always carries the current
        // content id. The long milliseconds wrap when cast to int, which only changes the code's
        // value.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pending = PendingIntent.getActivity(mContext, requestID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.contentIntent = pending;
        notification.contentView = getStandardPlayerView(notification, playing);
        // bigContentView exists only from Jelly Bean (API 16), so older devices get the standard
        // view alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification.bigContentView = getExpandedPlayerView(notification, playing);

        return notification;
    }

    /**
     * Posted to the notification thread, so it runs after start and progress work already queued
     * for the same content. It turns the bar off, makes the notification dismissable by tap and no
     * longer ongoing, and reposts it with the message. It then drops the builder, so late progress
     * updates are ignored; the builder is dropped even when the content lookup fails.
     */
    private void finishNotification(final String contentId, final String message) {
        mNotificationHandler.post(new Runnable() {
            public void run() {
                NotificationCompat.Builder builder = mDownloadBuilders.get(contentId);
                if (builder != null) {
                    Content content = getContent(contentId);
                    if (content != null) {
                        // create the notification
                        try {

                            NotificationCompat.Builder finishBuilder = builder
                                    .setProgress(0, 0, false)
                                    .setAutoCancel(true);
                            finishBuilder.setOngoing(false);

                            finishBuilder.setContentText(message);
                            mNotificationManager.notify(getNotificationId(contentId), builder.build());
                        } catch (java.lang.RuntimeException e) {
                            e.printStackTrace();
                            Log.e(TAG, "RuntimeException creating notification: " + e.getMessage());
                        }

                    }
                    //remove the builder
                    mDownloadBuilders.remove(contentId);
                }
            }
        });
    }

    /**
     * Returns the cached content, or loads it through ContentUtils and caches it. An
     * AudioEngineException is logged and gives null.
     */
    final Content getContent(String contentId) {
        Content content = null;
        if (mContentCache.containsKey(contentId)) {
            content = mContentCache.get(contentId);
        } else {
            try {
                content = mContentUtils.getContent(contentId, true);
                mContentCache.put(contentId, content);
            } catch (AudioEngineException e) {
                e.printStackTrace();
                Log.e(TAG, "AudioEngineException getting content: " + e.getMessage());
            }
        }
        return content;
    }

    /**
     * Fills chapter, title and author only when mNowPlaying is set; otherwise the text views keep
     * their layout defaults.
     */
    private RemoteViews getExpandedPlayerView(Notification notification, Boolean playing) {
        String packageName = mContext.getPackageName();
        RemoteViews bigRemoteView = new RemoteViews(packageName, R.layout.notification_player_expanded);
        if (mNowPlaying != null) {
            Chapter chapter = mNowPlaying.getChapter(currentPart, currentChapter);
            // Non-chapterized content shows a 1-based track number taken from the chapter's place
            // in chapters, so index 2 shows "Track 3". As in the standard view, a part and chapter
            // that return no chapter leave the chapter line empty.
            bigRemoteView.setTextViewText(
                    R.id.notification_chapter,
                    chapter != null ? (mNowPlaying.chapterized ?
                            chapter.getFriendlyName() :
                            "Track " + (mNowPlaying.chapters.indexOf(chapter) + 1)) : "");
            bigRemoteView.setTextViewText(R.id.notification_title, mNowPlaying.title);
            bigRemoteView.setTextViewText(R.id.notification_author, ContentUtils.concatAttributeList(mNowPlaying.author));
        }

        // Final copies for capture by the anonymous Runnable. Loading is posted to the main
        // thread, where the image loader's into() must be called. Its RemoteViews target sets the
        // bitmap and reposts the notification under PLAYER_NOTIFICATION_ID, so the art appears
        // after the text. A failed load shows the cover template instead.
        final RemoteViews finalBigRemoteView = bigRemoteView;
        final Notification finalNotification = notification;
        mMainHandler.post(new Runnable() {
            public void run() {
                // mNowPlaying is checked again because it may have changed before the posted task
                // runs.
                if (mNowPlaying != null) {
                    NookAudio.picasso
                            .load(mNowPlaying.coverUrl)
                            .resizeDimen(R.dimen.notification_expanded_art_width, R.dimen.notification_expanded_art_height)
                            .error(R.drawable.nook_cover_template)
                            .noFade()
                            .into(finalBigRemoteView, R.id.notification_cover, NookNotifier.PLAYER_NOTIFICATION_ID, finalNotification);
                }
            }
        });

        // Unlike the standard view, the expanded view also wires previous and next. Play and pause
        // share the toggle intent, and only one of them is visible.
        bigRemoteView.setOnClickPendingIntent(R.id.skip_button, skipPendingIntent);
        bigRemoteView.setOnClickPendingIntent(R.id.previous_button, previousPendingIntent);
        bigRemoteView.setOnClickPendingIntent(R.id.next_button, nextPendingIntent);
        bigRemoteView.setOnClickPendingIntent(R.id.pause_button, pausePendingIntent);
        bigRemoteView.setOnClickPendingIntent(R.id.play_button, pausePendingIntent);
        bigRemoteView.setOnClickPendingIntent(R.id.exit_button, exitPendingIntent);
        // Playing shows the pause button and hides play; paused does the reverse.
        if (playing) {
            bigRemoteView.setViewVisibility(R.id.pause_button, View.VISIBLE);
            bigRemoteView.setViewVisibility(R.id.play_button, View.GONE);
        } else {
            bigRemoteView.setViewVisibility(R.id.play_button, View.VISIBLE);
            bigRemoteView.setViewVisibility(R.id.pause_button, View.GONE);
        }
        return bigRemoteView;
    }

    /**
     * Appends an unseen id and returns its index. For example, ids "a" then "b" get 0 and 1, and
     * "a" again gets 0. These small indices stay apart from PLAYER_NOTIFICATION_ID.
     */
    final int getNotificationId(String contentId) {
        int notificationId;
        if (mNotificationIds.contains(contentId)) {
            notificationId = mNotificationIds.indexOf(contentId);
        } else {
            mNotificationIds.add(contentId);
            notificationId = mNotificationIds.indexOf(contentId);
        }
        return notificationId;
    }

    /**
     * Same chapter text rules as the expanded view, but with no author line and no previous or
     * next buttons.
     */
    private RemoteViews getStandardPlayerView(Notification notification, boolean playing) {
        String packageName = mContext.getPackageName();
        RemoteViews remoteView = new RemoteViews(packageName, R.layout.notification_player);
        if (mNowPlaying != null) {
            Chapter chapter = mNowPlaying.getChapter(currentPart, currentChapter);
            remoteView.setTextViewText(
                    R.id.notification_chapter,
                    chapter != null ? (mNowPlaying.chapterized ?
                            chapter.getFriendlyName() :
                            "Track " + (mNowPlaying.chapters.indexOf(chapter) + 1)) : "");
            remoteView.setTextViewText(R.id.notification_title, mNowPlaying.title);
        }

        final RemoteViews finalRemoteView = remoteView;
        final Notification finalNotification = notification;
        mMainHandler.post(new Runnable() {
            public void run() {
                if (mNowPlaying != null) {
                    NookAudio.picasso
                            .load(mNowPlaying.coverUrl)
                            .resizeDimen(R.dimen.notification_player_art_width, R.dimen.notification_player_art_height)
                            .error(R.drawable.nook_cover_template)
                            .noFade()
                            .into(finalRemoteView, R.id.notification_cover, NookNotifier.PLAYER_NOTIFICATION_ID, finalNotification);
                }
            }
        });


        remoteView.setOnClickPendingIntent(R.id.skip_button, skipPendingIntent);
        remoteView.setOnClickPendingIntent(R.id.pause_button, pausePendingIntent);
        remoteView.setOnClickPendingIntent(R.id.play_button, pausePendingIntent);
        remoteView.setOnClickPendingIntent(R.id.exit_button, exitPendingIntent);
        if (playing) {
            remoteView.setViewVisibility(R.id.pause_button, View.VISIBLE);
            remoteView.setViewVisibility(R.id.play_button, View.GONE);
        } else {
            remoteView.setViewVisibility(R.id.play_button, View.VISIBLE);
            remoteView.setViewVisibility(R.id.pause_button, View.GONE);
        }
        return remoteView;
    }

    /**
     * Media button broadcasts are sent to the NookRemoteControl receiver, and the
     * RemoteControlClient is built on that PendingIntent. The flags choose which transport keys
     * the system shows. The receiver is registered before the client, because the client only
     * receives media buttons through the registered receiver.
     */
    private void setupRemoteClient() {
        remoteReceiver = new ComponentName(mContext.getPackageName(), NookRemoteControl.class.getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(remoteReceiver);
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0);

        remoteControlClient = new RemoteControlClient(mediaButtonPendingIntent);
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);

        am.registerMediaButtonEventReceiver(remoteReceiver);
        am.registerRemoteControlClient(remoteControlClient);
    }

    /**
     * Sets a determinate bar out of 100 and a "N% downloaded" text, for example 40 gives "40%
     * downloaded". Nothing happens when no builder exists, which is before the download starts or
     * after finishNotification has run.
     */
    private void updateNotificationProgress(final String contentId, final Integer progress) {
        mNotificationHandler.post(new Runnable() {
            public void run() {
                NotificationCompat.Builder builder = mDownloadBuilders.get(contentId);
                if (builder != null) {
                    Content content = getContent(contentId);
                    if (content != null) {
                        // create the notification
                        try {
                            NotificationCompat.Builder progressBuilder = builder
                                    .setProgress(100, progress, false);
                            progressBuilder.setContentText(String.valueOf(progress) + "% downloaded");
                            mNotificationManager.notify(getNotificationId(contentId), builder.build());
                        } catch (java.lang.RuntimeException e) {
                            e.printStackTrace();
                            Log.e(TAG, "RuntimeException creating notification: " + e.getMessage());
                        }

                    }
                }
            }
        });
    }

    /**
     * A failing notify is logged and not thrown to the playback callback.
     */
    private void updatePlayerNotification(Notification notification) {
        try{
            mNotificationManager.notify(PLAYER_NOTIFICATION_ID, notification);
        } catch(java.lang.RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "RuntimeException: " + e.getLocalizedMessage());
        }

    }

    /**
     * Metadata is built on the notification thread because the image loader's get() blocks for the
     * cover download. The chapter text goes in the title key and the book title in the album key,
     * and metadata is applied before the play state is set. The mNowPlaying check happens before
     * posting, so a field that becomes null before the task runs ends in the caught
     * NullPointerException.
     */
    private void updateRemoteControlClient(final int state) {
        try{
            if (mNowPlaying != null) {
                mNotificationHandler.post(new Runnable() {
                    public void run() {
                        try {
                            Chapter chapter = mNowPlaying.getChapter(currentPart, currentChapter);
                            String chapterString = chapter == null ? "" : (mNowPlaying.chapterized ? chapter.getFriendlyName() :
                                    "Track " + (mNowPlaying.chapters.indexOf(chapter) + 1));
                            remoteControlClient.editMetadata(true)
                                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, ContentUtils.concatAttributeList(mNowPlaying.author))
                                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, chapterString)
                                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mNowPlaying.title)
                                    .putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, NookAudio.picasso.load(mNowPlaying.coverUrl).error(R.drawable.nook_cover_template).placeholder(R.drawable.nook_cover_template).get())
                                    .apply();

                            remoteControlClient.setPlaybackState(state);
                        } catch (NullPointerException nullpe) {
                            nullpe.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                remoteControlClient.editMetadata(true).clear();
            }
        } catch(NullPointerException nullpe) {
            nullpe.printStackTrace();
        }
    }

    @Override
    public void seekComplete(String contentId) {
    }

    @Override
    public void deleteCompleted(String contentId) {
    }

    @Override
    public void deleteFailed(String contentId, Integer errorCode, String message) {
    }

    @Override
    public void downloadCancelled(String contentId) {
        mNotificationManager.cancel(getNotificationId(contentId));
    }

    @Override
    public void downloadComplete(String contentId, Integer partNumber, Integer chapterNumber) {
        // Finishes only when part and chapter are both null, for the whole content. The end of one
        // part leaves the notification as it was.
        if (partNumber == null && chapterNumber == null) {
            finishNotification(contentId, "Download complete");
        }
    }

    @Override
    public void downloadFailed(String contentId, Integer errorCode, String message) {
        // Finishes with a failure message whatever the error code is.
        finishNotification(contentId, "Download failed");
    }

    @Override
    public void downloadPaused(String contentId) {
        mNotificationManager.cancel(getNotificationId(contentId));
    }

    @Override
    public void downloadStarted(final String contentId, Integer partNumber, Integer chapterNumber) {
        //put a request on the queue to create a builder
        mNotificationHandler.post(new Runnable() {
            public void run() {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                Content content = getContent(contentId);
                if (content != null) {
                    if (!mDownloadBuilders.containsKey(contentId)) {
                        // create the notification
                        try {
                            Intent resultIntent = new Intent(mContext, DetailsActivity.class);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            resultIntent.putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID", contentId);
                            int requestID = (int) System.currentTimeMillis();
                            PendingIntent pending = PendingIntent.getActivity(mContext, requestID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            builder.setContentTitle(content.title);
                            builder.setContentText("Download starting");
                            NotificationCompat.Builder notificationBuilder = builder
                                    .setSmallIcon(R.drawable.ic_stat_notification);
                            notificationBuilder.setLargeIcon(NookAudio.picasso
                                    .load(content.coverUrl)
                                    .error(R.drawable.nook_cover_template)
                                    .placeholder(R.drawable.nook_cover_template)
                                    .resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_height)
                                    .get());
                            notificationBuilder.setOngoing(true);
                            notificationBuilder.setProgress(100, 0, true).setContentIntent(pending);
                            mDownloadBuilders.put(contentId, builder);
                            Notification notification = builder.build();
                            // This assignment replaces the flags the builder set, the ongoing flag
                            // included, for this first post only; later posts from the builder set
                            // their flags from the builder again.
                            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                            try {
                                mNotificationManager.notify(getNotificationId(contentId), notification);
                            } catch (java.lang.RuntimeException e) {
                                e.printStackTrace();
                                Log.e(TAG, "RuntimeException creating notification: " + e.getMessage());
                            }
                        } catch(IOException e) {
                            // Retries the same setup once with the cover loaded unresized. If that
                            // load also throws, no builder is stored and no notification is shown,
                            // so a later downloadStarted can try again.
                            Log.e(TAG, "IOException creating notification: " + e.getMessage());
                            try {
                                Intent resultIntent = new Intent(mContext, DetailsActivity.class);
                                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                resultIntent.putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID", contentId);
                                int requestID = (int) System.currentTimeMillis();
                                PendingIntent pending = PendingIntent.getActivity(mContext, requestID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                                builder.setContentTitle(content.title);
                                builder.setContentText("Download starting");
                                NotificationCompat.Builder notificationBuilder = builder
                                        .setSmallIcon(R.drawable.ic_stat_notification);
                                notificationBuilder.setLargeIcon(NookAudio.picasso
                                        .load(content.coverUrl)
                                        .error(R.drawable.nook_cover_template)
                                        .placeholder(R.drawable.nook_cover_template)
                                        .get());
                                notificationBuilder.setOngoing(true);
                                notificationBuilder.setProgress(100, 0, true).setContentIntent(pending);
                                mDownloadBuilders.put(contentId, builder);
                                Notification notification = builder.build();
                                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                                try {
                                    mNotificationManager.notify(getNotificationId(contentId), notification);
                                } catch (java.lang.RuntimeException e2) {
                                    e2.printStackTrace();
                                    Log.e(TAG, "RuntimeException creating notification: " + e2.getMessage());
                                }
                            }catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void downloadStatus(String contentId, Long totalBytes, Long downloadedBytes) {
        // Whole percent, truncated. For example, 250 of 1000 bytes gives 0.25 * 100 = 25. A total
        // of 0 makes the float division give NaN, which casts to 0, or infinity, which casts to
        // Integer.MAX_VALUE.
        int progress = (int) ((downloadedBytes.floatValue() / totalBytes.floatValue()) * 100);

        // The first status for a content seeds 0, so a 0% report posts nothing.
        if (mDisplayedProgress.get(contentId) == null)
            mDisplayedProgress.put(contentId, 0);
        // The stored Integer is unboxed here, so this compares values; 25 after 24 posts an
        // update, and 25 again does not.
        if (mDisplayedProgress.get(contentId) != progress) {
            mDisplayedProgress.put(contentId, progress);
            updateNotificationProgress(contentId, progress);
        }
    }

    @Override
    public void playbackComplete(String contentId) {
        // The local part and chapter shadow the fields and come from the engine. Only when they
        // match the last entry of content.chapters are the saved positions removed, the state set
        // to stopped, the notification cancelled and the builder reset; completing any earlier
        // chapter changes nothing here.
        Content content = mNowPlaying;
        try {
            Integer currentPart = pbEngine.getCurrentPart();
            Integer currentChapter = pbEngine.getCurrentChapter();
            // Uses mNowPlaying when it is the same content; otherwise it loads the content
            // directly, without going through the cache.
            if (content == null || !contentId.equals(content.contentId))
                content = mContentUtils.getContent(contentId, true);
            Chapter lastChapter = content.chapters.get(content.chapters.size() - 1);
            if (lastChapter.chapterNumber.equals(currentChapter) && lastChapter.partNumber.equals(currentPart)) {
                editor.remove(contentId+LAST_PART_PLAYED);
                editor.remove(contentId+LAST_CHAPTER_PLAYED);
                editor.remove(contentId+LAST_POSITION_PLAYED);
                editor.apply();
                updateRemoteControlClient(RemoteControlClient.PLAYSTATE_STOPPED);
                mNotificationManager.cancel(PLAYER_NOTIFICATION_ID);
                // Clearing the builder makes the next createPlayerNotification start from a new
                // one.
                playerBuilder = null;
            }
        } catch (AudioEngineException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playbackFailed(String contentId, int errorCode, String message) {
        // Only removes the player notification; the remote client's state and mNowPlaying stay as
        // they were.
        mNotificationManager.cancel(PLAYER_NOTIFICATION_ID);
    }

    @Override
    public void playbackPaused(String contentId) {
        // Rebuilt with the play button shown, using the part and chapter from the last preparing
        // or started callback.
        Notification notification = createPlayerNotification(currentPart, currentChapter, false);
        updatePlayerNotification(notification);
        updateRemoteControlClient(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    @Override
    public void playbackPreparing(String contentId, int part, int chapter) {
        // The fields are set before the lookup so that the views built below show this part and
        // chapter. The PAUSED state is reported even after a lookup exception, because that call
        // sits outside the try.
        currentPart = part;
        currentChapter = chapter;
        try{
            if (mNowPlaying == null || (mNowPlaying != null && !mNowPlaying.contentId.equals(contentId)))
                mNowPlaying = mContentUtils.getContent(contentId, true);
            // If we don't have a content object then we're out of luck
            if (mNowPlaying == null)
                return;

            Notification playerNotification = createPlayerNotification(part, chapter, false);
            updatePlayerNotification(playerNotification);
        } catch (AudioEngineException e) {
            e.printStackTrace();
            Log.e(TAG, "AudioEngineException: " + e.getMessage());
        }
        updateRemoteControlClient(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    @Override
    public void playbackProgressUpdate(String contentId, int part, int chapter, int duration, int position, int buffered) {
        // save the position here
        editor.putInt(contentId+LAST_PART_PLAYED, part);
        // Written on every progress callback; apply() queues the write without blocking this
        // callback. For content "abc" at part 1, chapter 3 and position 5000, the values go under
        // "abcLAST_PART_PLAYED", "abcLAST_CHAPTER_PLAYED" and "abcLAST_POSITION_PLAYED".
        editor.putInt(contentId+LAST_CHAPTER_PLAYED, chapter);
        editor.putInt(contentId+LAST_POSITION_PLAYED, position);
        editor.apply();
    }

    @Override
    public void playbackStarted(String contentId, Integer part, Integer chapter) {
        // Records the part and chapter, then shows the notification with the pause button and
        // reports the playing state.
        currentPart = part;
        currentChapter = chapter;
        Notification notification = createPlayerNotification(part, chapter, true);
        updatePlayerNotification(notification);
        updateRemoteControlClient(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    @Override
    public void playbackStopped(String contentId) {
        // Removes the player notification but keeps the builder, so a later start reuses it.
        mNotificationManager.cancel(PLAYER_NOTIFICATION_ID);
    }
}
