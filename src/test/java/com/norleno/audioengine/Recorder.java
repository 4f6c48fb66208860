/*
 * Collects ContentListener and DownloadListener callbacks as space-joined strings and lets tests
 * wait for one by prefix. Callbacks may come from other threads, so add and has both lock the
 * list. await keeps idling Robolectric's main looper so posted results get delivered, and fails
 * after 30 s listing the events seen so far.
 */
package com.norleno.audioengine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the engine's listener events as text ("downloadComplete b 1 2") and waits for them while
 * the main looper runs (AsyncTasks deliver there).
 */
class Recorder implements ContentListener, DownloadListener {
    final List<String> events = new ArrayList<String>();

    private void add(Object... parts) {
        StringBuilder b = new StringBuilder();
        for (Object p : parts) {
            // A separator goes only before non-first parts, and a null part prints as null, e.g.
            // "contentError null msg".
            b.append(b.length() == 0 ? "" : " ").append(p);
        }
        synchronized (events) {
            events.add(b.toString());
        }
    }

    boolean has(String prefix) {
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A prefix should end with a space when a number comes last, since "downloadFailed b 40" would
     * also match "downloadFailed b 4011".
     */
    void await(String prefix) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (!has(prefix)) {
            if (System.currentTimeMillis() > until) {
                fail("no event " + prefix + " in " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads progress between idles.
            Thread.sleep(20);
        }
    }

    @Override public void contentUpdated() { add("contentUpdated"); }
    @Override public void contentError(Integer code, String message) { add("contentError", code, message); }
    @Override public void downloadStarted(String id, Integer part, Integer chapter) { add("downloadStarted", id, part, chapter); }
    @Override public void downloadStatus(String id, Long total, Long done) { add("downloadStatus", id, total, done); }
    @Override public void downloadComplete(String id, Integer part, Integer chapter) { add("downloadComplete", id, part, chapter); }
    @Override public void downloadPaused(String id) { add("downloadPaused", id); }
    @Override public void downloadCancelled(String id) { add("downloadCancelled", id); }
    @Override public void downloadFailed(String id, Integer code, String message) { add("downloadFailed", id, code, message); }
    @Override public void deleteCompleted(String id) { add("deleteCompleted", id); }
    @Override public void deleteFailed(String id, Integer code, String message) { add("deleteFailed", id, code, message); }
}
