package com.norleno.audioengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 4's done-criterion: against the stand-in server a book's chapters download encrypted, play
 * back decrypted through the local proxy with the listener events the app uses, and are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineJobTest {
    /** Preparing takes time on a device; PlaybackService creates its ListeningTracker meanwhile. */
    private static final int PREPARATION_MS = 100;
    private StandInAccount account;
    private final Recorder events = new Recorder();

    @After
    public void tearDown() {
        if (DownloadEngine.downloadListeners != null) {
            DownloadEngine.downloadListeners.remove(events);
            ContentEngine.contentListeners.remove(events);
        }
        if (AudioEngine.proxy != null) {
            AudioEngine.proxy.shutdown();
            AudioEngine.proxy = null;
        }
        account.server.stop();
    }

    /** Robolectric only records startService; the commands reach the service here (bindService's intent has no action). */
    private static void deliverStartedServices(Application app, PlaybackService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    @Test
    public void bookDownloadsEncryptedPlaysDecryptedAndIsDeleted() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        account = new StandInAccount();
        String book = account.buyPromoBook(0);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AudioEngineProvider.class, Authority.CONTENT_AUTHORITY);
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
            assertArrayEquals(expected, LocalFilesTest.fetch("http://127.0.0.1:10222" + chapter.localFile, null, 200));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:10222" + chapter.localFile),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(chapter.duration), PREPARATION_MS));
        }

        PlaybackEngine player = engine.getPlaybackEngine();
        shadowOf(Looper.getMainLooper()).idle();
        player.register(events);
        player.play(book, 0, 0, 0);
        deliverStartedServices(app, service);
        events.await("playbackPreparing " + book + " 1 1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARATION_MS));
        events.await("playbackStarted " + book + " 1 1");
        assertEquals(PlayerState.PLAYING, player.getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(500); System.out.println("EVENTS " + events.events);
        events.await("playbackProgressUpdate " + book + " 1 1 " + chapters.get(0).duration + " 1000");
        player.pause();
        deliverStartedServices(app, service);
        events.await("playbackPaused " + book);
        assertTrue(player.isPaused());
        player.resume();
        deliverStartedServices(app, service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Integer.parseInt(chapters.get(0).duration)));
        events.await("playbackComplete " + book);
        deliverStartedServices(app, service);
        events.await("playbackPreparing " + book + " 1 2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARATION_MS));
        events.await("playbackStarted " + book + " 1 2");
        player.stop();
        deliverStartedServices(app, service);
        events.await("playbackStopped " + book);

        downloads.delete(book);
        events.await("deleteCompleted " + book);
        assertFalse(new StorageUtils().getContentDirectory(app, book).exists());
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book));
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book, 1, 1));
    }
}
