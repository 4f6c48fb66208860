/*
 * Puts downloaded books on disk the way the engine stores them, as encrypted chapter files plus
 * DOWNLOADED provider rows, before an AudioEngine is created. It then checks what the engine does
 * with them at start. The proxy on port 10222 must answer Range requests with decrypted bytes,
 * including an open-ended range and a plain request after a kept-alive one. The start-up check
 * must mark a book whose directory is gone NOT_DOWNLOADED while a complete book stays DOWNLOADED.
 */
package com.norleno.audioengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Downloaded chapters on disk, as the engine finds them at start: the local proxy streams them
 * decrypted (with Range), and the integrity check resets a book whose first chapter is gone (a short or missing
 * later chapter, checked when the app starts: com.bn.nook.audio.LibraryTest).
 */
public class LocalFilesTest extends EngineTestBase {
    /**
     * One random key serves every chapter of a test, and each chapter row carries it along with
     * the encrypted file's size.
     */
    private final String key = MrCrypto.randomKey();

    /** Stores a DOWNLOADED book row and one chapter row; writes the encrypted file; returns the plaintext. */
    private byte[] downloadedChapter(String id, int chapterNumber, int length) throws Exception {
        ContentValues content = new ContentValues();
        content.put("contentId", id);
        content.put("downloadStatus", DownloadStatus.DOWNLOADED.name());
        app.getContentResolver().insert(AudioEngineProvider.CONTENT_URI, content);

        byte[] plain = new byte[length];
        // Seeding with the chapter number makes the plaintext repeatable for a given chapter.
        new Random(chapterNumber).nextBytes(plain);
        Chapter chapter = new Chapter();
        chapter.contentId = id;
        chapter.partNumber = 1;
        chapter.chapterNumber = chapterNumber;
        File in = File.createTempFile("plain", ".mp3");
        Files.write(in.toPath(), plain);
        // The file is encrypted to the path the engine computes for this chapter, so it sits where
        // the engine looks.
        File file = new StorageUtils().getChapterFile(app, chapter);
        MrCrypto.encryptFile(in.getPath(), file.getPath(), 20480, key);

        ContentValues row = ContentUtils.getValues(id, chapter);
        row.put("key", key);
        row.put("size", file.length());
        // localFile follows the /id/id-part-chapter.mp3 layout, with part 1 here, which is also
        // the path in the proxy URL.
        row.put("localFile", "/" + id + "/" + id + "-1-" + chapterNumber + ".mp3");
        row.put("downloadStatus", DownloadStatus.DOWNLOADED.name());
        app.getContentResolver().insert(AudioEngineProvider.CHAPTER_URI, row);
        return plain;
    }

    @Test
    public void proxyServesRangesOfTheDecryptedChapter() throws Exception {
        byte[] plain = downloadedChapter("b1", 1, 50000);
        new AudioEngine(app, "session");

        String url = "http://127.0.0.1:10222/b1/b1-1-1.mp3";
        // bytes=20000-30000 is inclusive, giving 10001 bytes, hence copyOfRange(20000, 30001);
        // bytes=45000- runs to the end, the last 5000 of 50000.
        assertArrayEquals(Arrays.copyOfRange(plain, 20000, 30001), fetch(url, "bytes=20000-30000", 206, false));
        assertArrayEquals(Arrays.copyOfRange(plain, 45000, 50000), fetch(url, "bytes=45000-", 206, true));
        // the same connection, now without a range
        assertArrayEquals(plain, fetch(url, null, 200, false));
    }

    @Test
    public void integrityCheckResetsABookWithoutItsFirstChapterAndKeepsAWholeOne() throws Exception {
        downloadedChapter("whole", 1, 30000);
        downloadedChapter("gone", 1, 30000);
        StorageUtils storage = new StorageUtils();
        // Removing the second book's whole directory leaves its first chapter file missing while
        // its rows still say DOWNLOADED.
        storage.delete(storage.getContentDirectory(app, "gone"));

        new AudioEngine(app, "session");

        ContentUtils utils = new ContentUtils();
        long until = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, idling the main looper each round, until the book's status leaves
        // DOWNLOADED.
        while (utils.getContent("gone", false).downloadStatus == DownloadStatus.DOWNLOADED
                && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(DownloadStatus.NOT_DOWNLOADED, utils.getContent("gone", false).downloadStatus);
        assertEquals(DownloadStatus.NOT_DOWNLOADED, utils.getChapter("gone", 1, 1).downloadStatus);
        assertEquals(DownloadStatus.DOWNLOADED, utils.getContent("whole", false).downloadStatus);
    }
}
