/*
 * Checks the listening tracker's queue of listened spans against the StandInServer's tracking
 * endpoint. Seconds fed to listenToSecond are grouped into spans, and listeningEnded closes the
 * open one. The queue is kept in default shared preferences under EventList, which queued()
 * counts. The tests cover one upload carrying the account id and two spans, a restart that must
 * not reopen an ended span, and refused or unconnectable uploads, which must leave the queue
 * unchanged.
 */
package com.norleno.audioengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.Test;

/** Listened seconds, grouped into spans, go to the tracking server every five minutes. */
public class ListeningTrackerTest extends EngineTestBase {
    @Test
    public void listenedSpansAreUploadedWithTheTrackingKey() throws Exception {
        StandInAccount account = new StandInAccount();
        try {
            new AudioEngine(app, account.session);
            ListeningTracker tracker = new ListeningTracker(account.session);
            // Seconds 10 through 14 in a row form one span and 40 starts another, so the upload
            // must hold 10-14 and 40-40.
            for (int second = 10; second <= 14; second++) {
                tracker.listenToSecond("10006", 1, 2, second);
            }
            tracker.listenToSecond("10006", 1, 2, 40);
            tracker.listeningEnded();

            long until = System.currentTimeMillis() + 20000;
            // Each round advances the main looper's clock a minute so the upload timer fires
            // without real waiting, and the short real sleep gives the upload time to reach the
            // server.
            while (account.server.trackingEvents().isEmpty() && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                Thread.sleep(100);
            }
            assertEquals(1, account.server.trackingEvents().size());
            JsonArray spans = account.server.trackingEvents().get(0).getAsJsonObject("bundle").getAsJsonArray("events");
            assertEquals(2, spans.size());
            assertEquals(account.accountId, account.server.trackingEvents().get(0).get("account_id").getAsString());
            assertEquals("10006 2 10 14", span(spans, 0));
            assertEquals("10006 2 40 40", span(spans, 1));
        } finally {
            account.server.stop();
        }
    }

    @Test
    public void anEndedSpanIsNotReloadedAsOpenAfterARestart() {
        new AudioEngine(app, "session");
        ListeningTracker tracker = new ListeningTracker("session");
        tracker.listenToSecond("10006", 1, 2, 10);
        tracker.listeningEnded();
        // A fresh tracker reloads the queue; ending again must not add a second span, so exactly
        // one stays queued.
        new ListeningTracker("session").listeningEnded();
        assertEquals(1, queued());
    }

    @Test
    public void aRefusedOrFailedUploadKeepsTheSpansQueued() throws Exception {
        StandInAccount account = new StandInAccount();
        try {
            new AudioEngine(app, account.session);
            ListeningTracker tracker = new ListeningTracker("unknown-session");
            tracker.listenToSecond("10006", 1, 2, 10);
            tracker.listeningEnded();
            // The upload runs on its own thread with a 10 s join, so a refused session retried
            // forever fails the assertion instead of hanging the test.
            Thread upload = new Thread(tracker::uploadListened);
            upload.start();
            upload.join(10000);
            assertFalse("the refused key is retried without end", upload.isAlive());
            assertEquals(1, queued());

            // With the server stopped the upload cannot connect, and the span must still be
            // queued.
            account.server.stop();
            tracker.uploadListened();
            assertEquals(1, queued());
        } finally {
            account.server.stop();
        }
    }

    private int queued() {
        return JsonParser.parseString(PreferenceManager.getDefaultSharedPreferences(app).getString("EventList", "[]"))
                .getAsJsonArray().size();
    }

    private static String span(JsonArray spans, int i) {
        JsonObject s = spans.get(i).getAsJsonObject();
        return s.get("audiobook_id").getAsString() + " " + s.get("chapter_number").getAsInt() + " "
                + s.get("start_position").getAsInt() + " " + s.get("end_position").getAsInt();
    }
}
