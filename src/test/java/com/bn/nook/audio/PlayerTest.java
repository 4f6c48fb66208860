/*
 * Drives playback of a downloaded audiobook under Robolectric, from the library row through
 * PlayerFragment, the chapter list, the now-playing notification and system broadcasts. Each test
 * registers the three chapter URLs with ShadowMediaPlayer, signs in with the book downloaded and
 * taps Play. It then waits with Host.until until the UI and the playback engine agree. The helpers
 * read several things: the row's button label paired with the engine's state name, the engine's
 * position, the notification's expanded view, and the listening events the local server collected
 * for the account.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

/** Playing a downloaded book, its chapter list, its notification and the listening record. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LibraryTest.RealTabHost.class, LibraryTest.RealTabSpec.class})
public class PlayerTest {
    /** The chapters of 10007, "Orbit of Glass", in ms, as the stand-in's audio lasts. */
    private static final int[] DURATIONS = {4000, 3000, 3000};

    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void playsADownloadedBookDecryptedThroughTheProxyInTheMiniPlayer() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        // The mini bar shows both authors joined with a comma, and the library row's button reads
        // Pause while the book plays.
        assertEquals("Henry Vail, Ada Quinn", player.barAuthor.getText().toString());
        assertEquals("Pause", row(main).actionButton.getText().toString());
        byte[] wav;
        // Fetches chapter 1 straight from the local proxy URL the player was given. The bytes
        // arrive as a WAV file whose length is 44 bytes plus 16 per ms of audio: 44 + 16 × 4000 =
        // 64044.
        try (InputStream in = new URL("http://127.0.0.1:10222/10007/10007-1-1.mp3").openStream()) {
            wav = in.readAllBytes();
        }
        // The first four bytes, read as ASCII, must be the RIFF marker.
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(44 + 16 * DURATIONS[0], wav.length);
    }

    @Test
    public void fullPlayerPausesResumesSkipsBackSeeksAndChangesChapter() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        // play() leaves the position 1–3 s into chapter 1, so skipping back 15 s must land at the
        // start, below 1000 ms.
        player.back15.performClick();
        Host.until("the start", () -> position() < 1000);
        // Tapping the mini bar opens the full player: the bar is gone and the full title is shown.
        player.miniPlayerBar.performClick();
        Host.until("the full player", () -> player.miniPlayerBar.getVisibility() == View.GONE && player.playerTitle.isShown());
        // Chapter 1 has no previous chapter, so back starts disabled.
        assertFalse(player.back.isEnabled());

        // Each tap toggles, and the wait needs both the row label and the engine state, since they
        // can change at different moments.
        player.playPause.performClick();
        Host.until("the pause", () -> shows(main, "Play", "PAUSED"));
        player.playPause.performClick();
        Host.until("the resume", () -> shows(main, "Pause", "PLAYING"));

        // Mimics a drag by calling the SeekBar listener around setProgress. The wait allows up to
        // 1 s of further play after the seek to 2000 ms.
        player.onStartTrackingTouch(player.seekBar);
        player.seekBar.setProgress(2000);
        player.onStopTrackingTouch(player.seekBar);
        Host.until("the seek", () -> position() >= 2000 && position() < 3000);

        // Chapter 2 lasts 3000 ms, so its duration reads 00:03, and back becomes enabled.
        player.forward.performClick();
        Host.until("chapter 2", () -> LibraryTest.shows(player.playerChapter, "Chapter 2") && player.durationView.getText().toString().equals("00:03"));
        assertTrue(player.back.isEnabled());
        player.back.performClick();
        // Back returns to chapter 1, whose 4000 ms reads 00:04.
        Host.until("chapter 1", () -> LibraryTest.shows(player.playerChapter, "Chapter 1") && player.durationView.getText().toString().equals("00:04"));
        // A second back on chapter 1 only shows a toast. Playback carries on and moves into
        // chapter 2 by itself when the 4 s chapter ends.
        player.back.performClick();
        assertEquals("This is the first chapter", ShadowToast.getTextOfLatestToast());
        Host.until("the next chapter at the end of this one", () -> LibraryTest.shows(player.playerChapter, "Chapter 2"));
    }

    @Test
    public void thePlaceIsKeptAndPlayStartsThereAgain() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        player.forward.performClick();
        Host.until("chapter 2", () -> LibraryTest.shows(player.playerChapter, "Chapter 2") && shows(main, "Pause", "PLAYING"));
        player.playPause.performClick();
        // Pausing in chapter 2 also sets the seek bar's max to that chapter's 3000 ms.
        Host.until("the paused bar", () -> shows(main, "Play", "PAUSED") && player.seekBar.getMax() == 3000);
        player.onStartTrackingTouch(player.seekBar);
        player.seekBar.setProgress(1500);
        player.onStopTrackingTouch(player.seekBar);
        // The place is kept in the default preferences under keys prefixed with the book id 10007.
        // Chapter 2 is stored as 2, and the seek as 1500 ms.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        Host.until("the place kept", () -> prefs.getInt("10007LAST_CHAPTER_PLAYED", 0) == 2 && prefs.getInt("10007LAST_POSITION_PLAYED", 0) == 1500);
        // The close broadcast stops playback and removes the notification, so posted() turns null.
        main.sendBroadcast(new Intent("com.bn.nook.audio.player.close"));
        Host.until("the stop", () -> posted() == null && shows(main, "Play", "STOPPED"));

        // Playing again from the library row must resume chapter 2 at or after the kept 1500 ms.
        row(main).actionButton.performClick();
        Host.until("chapter 2 again", () -> LibraryTest.shows(player.playerChapter, "Chapter 2") && shows(main, "Pause", "PLAYING"));
        assertTrue(position() >= 1500);
    }

    @Test
    public void chapterListShowsTheChaptersAndPlaysTheOneTapped() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        player.chapters.performClick();
        ChapterListActivity chapters = Host.next(ChapterListActivity.class);
        ListView list = chapters.chapterListView;
        // The list fills once all three chapters are known.
        Host.until("the chapters", () -> list.getChildCount() == 3);
        assertEquals("Chapter 1", text(list.getChildAt(0), R.id.title));
        // The playing chapter's row reads its position "of 00:04". A chapter not playing shows
        // only its length, 00:03 for chapter 3.
        assertTrue(text(list.getChildAt(0), R.id.durationView).endsWith(" of 00:04"));
        assertEquals("Chapter 3", text(list.getChildAt(2), R.id.title));
        assertEquals("00:03", text(list.getChildAt(2), R.id.durationView));

        // Tapping a row finishes the list screen at once and plays that chapter in the player.
        list.getChildAt(2).performClick();
        assertTrue(chapters.isFinishing());
        Host.until("chapter 3", () -> LibraryTest.shows(player.playerChapter, "Chapter 3"));
    }

    @Test
    public void nowPlayingNotificationAndRemoteControlDrivePlayback() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        // The notification can be posted before its expanded view is set. The wait therefore goes
        // through notification(), which yields null until the view exists.
        Host.until("the notification", () -> "Chapter 1".equals(text(notification(), R.id.notification_chapter)));
        assertEquals("Orbit of Glass", text(notification(), R.id.notification_title));

        // Each tap() waits for the expanded view again, then clicks the button in a freshly
        // inflated copy.
        tap(R.id.pause_button);
        Host.until("the pause", () -> shows(main, "Play", "PAUSED"));
        tap(R.id.play_button);
        Host.until("the resume", () -> shows(main, "Pause", "PLAYING"));
        tap(R.id.next_button);
        Host.until("chapter 2", () -> "Chapter 2".equals(text(notification(), R.id.notification_chapter))
                && LibraryTest.shows(player.playerChapter, "Chapter 2"));
        tap(R.id.previous_button);
        Host.until("chapter 1", () -> "Chapter 1".equals(text(notification(), R.id.notification_chapter)) && shows(main, "Pause", "PLAYING"));

        // Headphones unplugging (becoming noisy) pauses playback, and a play/pause media key-up
        // resumes it.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.until("the pause on unplugging", () -> shows(main, "Play", "PAUSED"));
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Host.until("the media key", () -> shows(main, "Pause", "PLAYING"));

        // The notification's exit button stops playback and clears the notification.
        tap(R.id.exit_button);
        Host.until("the close", () -> posted() == null && shows(main, "Play", "STOPPED"));
    }

    @Test
    public void listenedSecondsAreUploadedToTheTrackingServer() throws Exception {
        MainActivity main = orbitOfGlass();
        PlayerFragment player = play(main);
        // Waits until 2–3 s of chapter 1 have played, then pauses, so the record must cover at
        // least seconds 1 to 2.
        Host.until("two seconds", () -> player.barTime.getText().toString().matches("00:0[23] of 00:04"));
        player.playPause.performClick();
        Host.until("the pause", () -> shows(main, "Play", "PAUSED"));
        // The account id saved at sign-in is the key the tracking events are matched on.
        String account = PreferenceManager.getDefaultSharedPreferences(main).getString(LoginActivity.EXTRA_ACCOUNT, null);

        // Advances the main looper's clock by five minutes so delayed work posted to it runs
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.until("the upload", () -> uploaded(account) != null);
        // The minimum starts at Integer.MAX_VALUE and the maximum at -1, so the first span sets
        // both. Every span must belong to book 10007, chapter 1.
        int from = Integer.MAX_VALUE, to = -1;
        for (JsonElement e : uploaded(account)) {
            JsonObject span = e.getAsJsonObject();
            assertEquals("10007 1", span.get("audiobook_id").getAsString() + " " + span.get("chapter_number").getAsInt());
            from = Math.min(from, span.get("start_position").getAsInt());
            to = Math.max(to, span.get("end_position").getAsInt());
        }
        // Positions are in seconds, and the spans together must reach from second 1 or earlier to
        // second 2 or later. For example, spans 0–1 and 1–2 give from 0 and to 2.
        assertTrue("listened from second " + from + " to " + to, from <= 1 && to >= 2);
    }

    /** The listened spans the tracking stand-in received for the account, or null. */
    private static JsonArray uploaded(String account) {
        try {
            // Returns the events of the first bundle whose account_id matches, or null until the
            // upload arrives, which Host.until polls for. An IOException from the server becomes a
            // test failure.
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
        // c counts from 1 to match the file names -1-1.mp3 to -1-3.mp3, hence DURATIONS[c - 1].
        // Each URL is registered before any player sets it as a data source.
        for (int c = 1; c <= DURATIONS.length; c++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:10222/10007/10007-1-" + c + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(DURATIONS[c - 1], 200));
        }
        return LibraryTest.withDownloadedBook("10007", "Orbit of Glass");
    }

    /** Taps Play on the book's library row; returns the player once its mini bar shows the book playing. */
    private static PlayerFragment play(MainActivity main) {
        row(main).actionButton.performClick();
        // The fragment is looked up by its tag after the tap. The wait accepts 1–3 s into chapter
        // 1, which leaves room for the 200 ms prepare.
        PlayerFragment player = (PlayerFragment) main.getFragmentManager().findFragmentByTag("PLAYERFRAGMENT");
        Host.until("the mini player", () -> LibraryTest.shows(player.barTitle, "Orbit of Glass")
                && player.barTime.getText().toString().matches("00:0[1-3] of 00:04"));
        return player;
    }

    /** The book's library row shows the label (Play, Pause) while the player is in the state. */
    private static boolean shows(MainActivity main, String label, String state) {
        try {
            // The engine's state is compared by its enum constant's name, such as PLAYING.
            // Exceptions from the engine fail the test instead of looping in the wait.
            return label.equals(row(main).actionButton.getText().toString())
                    && state.equals(NookAudio.audioEngine.getPlaybackEngine().getState().name());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Where the playing chapter is, in ms. */
    private static int position() {
        try {
            return NookAudio.audioEngine.getPlaybackEngine().getPosition();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Finds the book's row in the library fragment tagged "cloud", a child of the tabs fragment in
    // frameContainer.
    private static ContentViewHolder row(MainActivity main) {
        LibraryTabsFragment tabs = (LibraryTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        return LibraryTest.row((LibraryFragment) tabs.getChildFragmentManager().findFragmentByTag("cloud"), "Orbit of Glass");
    }

    /** The now-playing notification, or null. */
    private static Notification posted() {
        Context system = RuntimeEnvironment.getApplication();
        // Reads the shadow NotificationManager by the player's notification id. The result is null
        // once the notification is cancelled, which the close checks rely on.
        return shadowOf((NotificationManager) system.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NookNotifier.PLAYER_NOTIFICATION_ID);
    }

    /**
     * The now-playing notification's expanded view as the system draws it, or null while there is none (NookNotifier
     * may post it, through the cover's Picasso target, before it has set the expanded view).
     */
    private static View notification() {
        Context system = RuntimeEnvironment.getApplication();
        Notification n = posted();
        // Applies the RemoteViews into a throwaway FrameLayout parent so its views can be read and
        // clicked like ordinary views.
        return n == null || n.bigContentView == null ? null : n.bigContentView.apply(system, new FrameLayout(system));
    }

    /** Taps a button of the now-playing notification. */
    private static void tap(int id) {
        Host.until("the notification", () -> notification() != null);
        notification().findViewById(id).performClick();
    }

    private static String text(View parent, int id) {
        // A null parent gives null, so waits can compare with equals while the notification is
        // still missing.
        return parent == null ? null : ((TextView) parent.findViewById(id)).getText().toString();
    }
}
