/*
 * Checks two download failure paths on a book that setUp buys and loads into the library before
 * each test. A download started under a refused session must report the server's error code, leave
 * the book NOT_DOWNLOADED and keep no current download. A chapter served by a local HttpServer
 * without a Content-Length must still be stored whole, and the chapter row's fileSize must equal
 * the bytes received.
 */
package com.norleno.audioengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Downloads the server refuses or sends without a length (pause, resume and cancel: com.bn.nook.audio.LibraryTest, through the app). */
public class DownloadEngineTest extends EngineTestBase {
    private StandInAccount account;
    private String book;
    private DownloadEngine downloads;

    @Before
    public void setUp() throws Exception {
        account = new StandInAccount();
        book = account.buyPromoBook(1);
        AudioEngine engine = new AudioEngine(app, account.session);
        engine.getContentEngine().register(events);
        // Waiting for contentUpdated puts the book's rows in the provider before any download is
        // asked for; the second test's getChapter reads them.
        engine.getContentEngine().loadContent(account.accountId, null, null);
        events.await("contentUpdated");
        downloads = engine.getDownloadEngine();
        downloads.register(events);
    }

    @After
    public void stopServer() {
        account.server.stop();
    }

    @Test
    public void refusedDownloadReportsTheServersError() throws Exception {
        downloads.setSessionId("expired");
        downloads.download(book, null, account.accountId);
        events.await("downloadFailed " + book + " 4011 ");
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book));
        assertTrue(downloads.getCurrentDownloads().isEmpty());
    }

    @Test
    public void chapterSentWithoutALengthIsDownloadedWhole() throws Exception {
        byte[] body = new byte[50000];
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked, so the client sees no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        chunked.start();
        try {
            Chapter chapter = new ContentUtils().getChapter(book, 1, 1);
            // The path is replaced so the task fetches from the chunked server above.
            chapter.path = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/" + book + "-1-1.wav";
            DownloadChapterTask task = new DownloadChapterTask(downloads, new DownloadContentTask(downloads), chapter);
            // The task runs on this thread with the session, book and account, and must return 1.
            assertEquals(1, (int) task.doInBackground(account.session, book, account.accountId, "Account"));
            assertEquals(body.length, new StorageUtils().getChapterFile(app, chapter).length());
            assertEquals(body.length, (int) new ContentUtils().getChapter(book, 1, 1).fileSize);
        } finally {
            chunked.stop(0);
        }
    }
}
