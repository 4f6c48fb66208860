package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 15, 16, 17 and 21: playing a downloaded book, its chapter list, its notification and the listening record. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LibraryTest.RealTabHost.class, LibraryTest.RealTabSpec.class})
public class PlayerTest {
    /** The chapters of 10007, "Orbit of Glass", in ms, as the stand-in's audio lasts. */
    private static final int[] DURATIONS = {4000, 3000, 3000};

    @org.junit.Rule public org.junit.rules.TestWatcher dumpOnFail = new org.junit.rules.TestWatcher() {
        @Override protected void failed(Throwable e, org.junit.runner.Description d) {
            StringBuilder b = new StringBuilder("DEBUGDUMP " + d + "\n");
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                b.append("THREAD ").append(t.getKey().getName()).append(" ").append(t.getKey().getState()).append('\n');
                for (int i = 0; i < Math.min(12, t.getValue().length); i++) b.append("    ").append(t.getValue()[i]).append('\n');
            }
            System.out.println(b);
        }
    };

    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void playsADownloadedBookDecryptedThroughTheProxyInTheMiniPlayer() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        assertEquals("Henry Vail, Ada Quinn", player.barAuthor.getText().toString());
        assertEquals("Pause", row(main).actionButton.getText().toString());
        byte[] wav;
        try (InputStream in = new URL("http://127.0.0.1:10222/10007/10007-1-1.mp3").openStream()) {
            wav = in.readAllBytes();
        }
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(44 + 16 * DURATIONS[0], wav.length);
    }

    @Test
    public void fullPlayerPausesResumesSkipsBackSeeksAndChangesChapter() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        player.miniPlayerBar.performClick();
        Host.until("the full player", () -> player.miniPlayerBar.getVisibility() == View.GONE && player.playerTitle.isShown());
        assertFalse(player.back.isEnabled());

        player.playPause.performClick();
        Host.until("the pause", () -> "Play".equals(row(main).actionButton.getText().toString()));
        String at = player.played.getText().toString();
        Host.until("a second", () -> true);
        assertEquals(at, player.played.getText().toString());
        player.playPause.performClick();
        Host.until("the resume", () -> "Pause".equals(row(main).actionButton.getText().toString()));

        player.back15.performClick();
        Host.until("the start", () -> player.played.getText().toString().equals("00:00"));
        player.onStartTrackingTouch(player.seekBar);
        player.seekBar.setProgress(3000);
        player.onStopTrackingTouch(player.seekBar);
        Host.until("the seek", () -> player.played.getText().toString().equals("00:03"));

        player.forward.performClick();
        Host.until("chapter 2", () -> LibraryTest.shows(player.playerChapter, "Chapter 2") && player.durationView.getText().toString().equals("00:03"));
        assertTrue(player.back.isEnabled());
        player.back.performClick();
        Host.until("chapter 1", () -> LibraryTest.shows(player.playerChapter, "Chapter 1") && player.durationView.getText().toString().equals("00:04"));
        player.back.performClick();
        assertEquals("This is the first chapter", ShadowToast.getTextOfLatestToast());
        Host.until("the next chapter at the end of this one", () -> LibraryTest.shows(player.playerChapter, "Chapter 2"));
    }

    @Test
    public void thePlaceIsKeptAndPlayStartsThereAgain() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        player.forward.performClick();
        Host.until("a second into chapter 2", () -> LibraryTest.shows(player.playerChapter, "Chapter 2")
                && player.barTime.getText().toString().equals("00:01 of 00:03"));
        player.playPause.performClick();
        Host.until("the pause", () -> "Play".equals(row(main).actionButton.getText().toString()));
        main.sendBroadcast(new Intent("com.bn.nook.audio.player.close"));
        Host.until("the stop", () -> notification() == null);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("10007LAST_CHAPTER_PLAYED", 0));

        row(main).actionButton.performClick();
        Host.until("chapter 2 again", () -> LibraryTest.shows(player.playerChapter, "Chapter 2")
                && player.barTime.getText().toString().startsWith("00:01 of 00:03"));
    }

    @Test
    public void chapterListShowsTheChaptersAndPlaysTheOneTapped() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        player.chapters.performClick();
        ChapterListActivity chapters = Host.next(ChapterListActivity.class);
        ListView list = chapters.chapterListView;
        Host.until("the chapters", () -> list.getChildCount() == 3);
        assertEquals("Chapter 1", text(list.getChildAt(0), R.id.title));
        assertTrue(text(list.getChildAt(0), R.id.durationView).endsWith(" of 00:04"));
        assertEquals("Chapter 3", text(list.getChildAt(2), R.id.title));
        assertEquals("00:03", text(list.getChildAt(2), R.id.durationView));

        list.getChildAt(2).performClick();
        assertTrue(chapters.isFinishing());
        Host.until("chapter 3", () -> LibraryTest.shows(player.playerChapter, "Chapter 3") && player.barTime.getText().toString().startsWith("00:01"));
    }

    @Test
    public void nowPlayingNotificationAndRemoteControlDrivePlayback() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        assertEquals("Orbit of Glass", text(notification(), R.id.notification_title));
        assertEquals("Chapter 1", text(notification(), R.id.notification_chapter));

        notification().findViewById(R.id.pause_button).performClick();
        Host.until("the pause", () -> "Play".equals(row(main).actionButton.getText().toString()));
        notification().findViewById(R.id.play_button).performClick();
        Host.until("the resume", () -> "Pause".equals(row(main).actionButton.getText().toString()));
        notification().findViewById(R.id.next_button).performClick();
        Host.until("chapter 2", () -> "Chapter 2".equals(text(notification(), R.id.notification_chapter))
                && LibraryTest.shows(player.playerChapter, "Chapter 2"));
        notification().findViewById(R.id.previous_button).performClick();
        Host.until("chapter 1", () -> "Chapter 1".equals(text(notification(), R.id.notification_chapter)));

        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.until("the pause on unplugging", () -> "Play".equals(row(main).actionButton.getText().toString()));
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Host.until("the media key", () -> "Pause".equals(row(main).actionButton.getText().toString()));

        notification().findViewById(R.id.exit_button).performClick();
        Host.until("the close", () -> notification() == null && "Play".equals(row(main).actionButton.getText().toString()));
    }

    @Test
    public void listenedSecondsAreUploadedToTheTrackingServer() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        Host.until("two seconds", () -> player.barTime.getText().toString().startsWith("00:02"));
        player.playPause.performClick();
        Host.until("the pause", () -> "Play".equals(row(main).actionButton.getText().toString()));
        String account = PreferenceManager.getDefaultSharedPreferences(main).getString(LoginActivity.EXTRA_ACCOUNT, null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.until("the upload", () -> uploaded(account) != null);
        JsonObject span = uploaded(account).get(0).getAsJsonObject();
        assertEquals("10007", span.get("audiobook_id").getAsString());
        assertEquals(1, span.get("chapter_number").getAsInt());
        assertEquals(0, span.get("start_position").getAsInt());
        assertTrue(span.get("end_position").getAsInt() >= 1);
    }

    /** The listened spans the tracking stand-in received for the account, or null. */
    private static JsonArray uploaded(String account) {
        try {
            for (JsonObject e : Host.server().trackingEvents()) {
                if (account.equals(e.get("account_id").getAsString())) {
                    return e.getAsJsonObject("bundle").getAsJsonArray("events");
                }
            }
            return null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new account with "Orbit of Glass" downloaded; the player knows its chapters' proxy URLs and, as a stream does,
     * takes a moment (200 ms) to prepare each.
     */
    private static MainActivity orbitOfGlass() throws Exception {
        for (int c = 1; c <= DURATIONS.length; c++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:10222/10007/10007-1-" + c + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(DURATIONS[c - 1], 200));
        }
        return LibraryTest.withDownloadedBook("10007", "Orbit of Glass");
    }

    /** Taps Play on the book's library row; returns the player once its mini bar shows the book playing. */
    private static PlayerFragment play(MainActivity main) {
        row(main).actionButton.performClick();
        PlayerFragment player = (PlayerFragment) main.getFragmentManager().findFragmentByTag("PLAYERFRAGMENT");
        Host.until("the mini player", () -> LibraryTest.shows(player.barTitle, "Orbit of Glass")
                && player.barTime.getText().toString().equals("00:01 of 00:04"));
        return player;
    }

    private static ContentViewHolder row(MainActivity main) {
        LibraryTabsFragment tabs = (LibraryTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        return LibraryTest.row((LibraryFragment) tabs.getChildFragmentManager().findFragmentByTag("cloud"), "Orbit of Glass");
    }

    /** The now-playing notification's expanded view as the system draws it, or null when there is none. */
    private static View notification() {
        Context system = RuntimeEnvironment.getApplication();
        Notification n = shadowOf((NotificationManager) system.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NookNotifier.PLAYER_NOTIFICATION_ID);
        return n == null ? null : n.bigContentView.apply(system, new FrameLayout(system));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
