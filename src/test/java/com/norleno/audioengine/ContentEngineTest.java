/*
 * Drives the content engine against a StandInServer account. Two promo books are bought, and a row
 * the server never lists is inserted straight into the provider. One load must then leave just the
 * two books, each with its chapter count, and log nothing holding the session key. A reload under
 * a session the server refuses must report an error, keep the loaded list and end the loading
 * state.
 */
package com.norleno.audioengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;

import com.norleno.audioengine.model.Content;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Loading the account's library into the provider, page by page. */
public class ContentEngineTest extends EngineTestBase {
    private StandInAccount account;

    @After
    public void stopServer() {
        account.server.stop();
    }

    @Test
    public void pagesThroughTheLibraryAndDropsBooksNoLongerOwned() throws Exception {
        account = new StandInAccount();
        String first = account.buyPromoBook(0), second = account.buyPromoBook(1);
        ContentValues gone = new ContentValues();
        gone.put("contentId", "returned");
        // This row exists only locally, so the finished load must remove it.
        app.getContentResolver().insert(AudioEngineProvider.CONTENT_URI, gone);
        ContentEngine library = new AudioEngine(app, account.session).getContentEngine();
        library.register(events);

        library.loadContent(account.accountId, 1, 1);
        events.await("contentUpdated");
        List<String> ids = new ArrayList<String>();
        for (Content c : library.getContent()) {
            ids.add(c._id + "/" + c.chapters.size());
        }
        assertEquals(List.of(first + "/2", second + "/3"), ids);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(account.session));
        }

        library.setSessionId("expired");
        library.loadContent(account.accountId, 1, 1);
        // The trailing space pins the code to 10, since Recorder joins parts with single spaces.
        events.await("contentError 10 ");
        assertEquals(2, library.getContent().size());
        assertFalse(library.isLoading());
    }
}
