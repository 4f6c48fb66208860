package com.norleno.audioengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pause, resume and cancel of a book download, and a download the server refuses. */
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
    public void pausedDownloadResumesWithTheChaptersItLacks() throws Exception {
        events.onEvent = e -> {
            if (e.equals("downloadComplete " + book + " 1 1")) {
                downloads.pause(book);
            }
        };
        downloads.download(book, null, account.accountId);
        events.await("downloadPaused " + book);
        assertEquals(DownloadStatus.PAUSED, downloads.getStatus(book));
        assertEquals(DownloadStatus.DOWNLOADED, downloads.getStatus(book, 1, 1));
        assertFalse(events.has("downloadStarted " + book + " 1 2"));

        events.onEvent = e -> { };
        events.events.clear();
        downloads.download(book, null, account.accountId);
        events.await("downloadComplete " + book + " null null");
        assertFalse(events.has("downloadStarted " + book + " 1 1"));
        assertTrue(events.has("downloadStarted " + book + " 1 3"));
        assertEquals(DownloadStatus.DOWNLOADED, downloads.getStatus(book));
        assertEquals(DownloadStatus.DOWNLOADED, downloads.getStatus(book, 1, 2));
    }

    @Test
    public void cancelledDownloadIsDeletedAndNotDownloaded() throws Exception {
        events.onEvent = e -> {
            if (e.equals("downloadComplete " + book + " 1 1")) {
                downloads.cancel(book);
            }
        };
        downloads.download(book, null, account.accountId);
        events.await("downloadCancelled " + book);
        events.await("deleteCompleted " + book);
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book));
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book, 1, 1));
        assertFalse(new StorageUtils().getContentDirectory(app, book).exists());
    }

    @Test
    public void refusedDownloadReportsTheServersError() throws Exception {
        downloads.setSessionId("expired");
        downloads.download(book, null, account.accountId);
        events.await("downloadFailed " + book + " 4011 ");
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book));
        assertTrue(downloads.getCurrentDownloads().isEmpty());
    }
}
