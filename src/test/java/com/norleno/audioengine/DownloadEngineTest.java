package com.norleno.audioengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norleno.audioengine.model.DownloadStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A download the server refuses (pause, resume and cancel: com.bn.nook.audio.LibraryTest, through the app). */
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
    public void refusedDownloadReportsTheServersError() throws Exception {
        downloads.setSessionId("expired");
        downloads.download(book, null, account.accountId);
        events.await("downloadFailed " + book + " 4011 ");
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus(book));
        assertTrue(downloads.getCurrentDownloads().isEmpty());
    }
}
