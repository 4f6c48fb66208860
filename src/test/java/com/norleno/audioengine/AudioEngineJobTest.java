package com.norleno.audioengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 4's done-criterion: against the stand-in server a book's chapters download encrypted, play
 * back decrypted through the local proxy with the listener events the app uses, and are deleted.
 */
public class AudioEngineJobTest extends EngineTestBase {
    private static final int TICK_MS = 50;
    private StandInAccount account;

    @After
    public void stopServer() {
        account.server.stop();
    }

    /** Robolectric only records startService; the commands reach the service here (bindService's intent has no action). */
    private void deliverStartedServices(PlaybackService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    @Test
    public void bookDownloadsEncryptedPlaysDecryptedAndIsDeleted() throws Exception {
        account = new StandInAccount();
        String book = account.buyPromoBook(0);
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));

        AudioEngine engine = new AudioEngine(app, account.session);
        engine.getContentEngine().register(events);
        engine.getContentEngine().loadContent(account.accountId, null, null);
        events.await("contentUpdated");

        DownloadEngine downloads = engine.getDownloadEngine();
        downloads.register(events);
        downloads.download(book, null, account.accountId);
        events.await("downloadComplete " + book + " null null");
        assertEquals(DownloadStatus.DOWNLOADED, downloads.getStatus(book));

        JsonElement playlist = account.call("GET", "/v2/playlist/" + book + "?account_id=" + account.accountId, null, null);
        List<Chapter> chapters = new ContentUtils().getChapters(book);
        assertEquals(playlist.getAsJsonObject().getAsJsonArray("playlist").size(), chapters.size());
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            assertEquals(DownloadStatus.DOWNLOADED, chapter.downloadStatus);
            File file = new StorageUtils().getChapterFile(app, chapter);
            byte[] onDisk = Files.readAllBytes(file.toPath());
            assertEquals(chapter.fileSize.intValue(), onDisk.length);
            assertFalse(new String(onDisk, 0, 4, "US-ASCII").equals("RIFF"));

            File plain = File.createTempFile("plain", ".wav");
            String serverKey = playlist.getAsJsonObject().getAsJsonArray("playlist").get(i).getAsJsonObject().get("key").getAsString();
            MrCrypto.decryptFile(file.getPath(), plain.getPath(), 20480, serverKey);
            byte[] expected = Files.readAllBytes(plain.toPath());
            assertEquals("RIFF", new String(expected, 0, 4, "US-ASCII"));
            assertArrayEquals(expected, fetch("http://127.0.0.1:10222" + chapter.localFile, null, 200, false));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:10222" + chapter.localFile),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(chapter.duration), 0));
        }

        PlaybackEngine player = engine.getPlaybackEngine();
        shadowOf(Looper.getMainLooper()).idle();
        player.register(events);
        events.eachRound = () -> deliverStartedServices(service);
        player.play(book, 0, 0, 0);
        events.await("playbackStarted " + book + " 1 1", TICK_MS);
        assertTrue(events.has("playbackPreparing " + book + " 1 1"));
        assertEquals(PlayerState.PLAYING, player.getState());
        String[] progress = events.await("playbackProgressUpdate " + book + " 1 1 " + chapters.get(0).duration + " ", TICK_MS).split(" ");
        assertTrue(Integer.parseInt(progress[5]) > 0);

        player.pause();
        events.await("playbackPaused " + book);
        assertTrue(player.isPaused());
        player.resume();
        events.await("playbackComplete " + book, TICK_MS);
        events.await("playbackStarted " + book + " 1 2", TICK_MS);
        assertEquals(Integer.valueOf(2), player.getCurrentChapter());
        player.stop();
        events.await("playbackStopped " + book);

        downloads.delete(book);
        events.await("deleteCompleted " + book);
        assertFalse(new StorageUtils().getContentDirectory(app, book).exists());
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book));
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book, 1, 1));
    }
}
