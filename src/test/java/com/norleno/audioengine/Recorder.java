package com.norleno.audioengine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Records the engine's listener events as text ("downloadComplete b 1 2") and waits for them while
 * the main looper runs (AsyncTasks and bindService deliver there).
 */
class Recorder implements ContentListener, DownloadListener, PlaybackListener {
    final List<String> events = new ArrayList<String>();
    Consumer<String> onEvent = e -> { };
    Runnable eachRound = () -> { };

    private void add(Object... parts) {
        StringBuilder b = new StringBuilder();
        for (Object p : parts) {
            b.append(b.length() == 0 ? "" : " ").append(p);
        }
        synchronized (events) {
            events.add(b.toString());
        }
        onEvent.accept(b.toString());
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

    void await(String prefix) throws InterruptedException {
        await(prefix, 0);
    }

    /** Waits for the event, moving the clock on by tickMs each round (players and handlers run on it). */
    String await(String prefix, int tickMs) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (!has(prefix)) {
            if (System.currentTimeMillis() > until) {
                fail("no event " + prefix + " in " + events);
            }
            eachRound.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs));
            Thread.sleep(20);
        }
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
        }
        return null;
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
    @Override public void playbackPreparing(String id, int part, int chapter) { add("playbackPreparing", id, part, chapter); }
    @Override public void playbackStarted(String id, Integer part, Integer chapter) { add("playbackStarted", id, part, chapter); }
    @Override public void playbackProgressUpdate(String id, int part, int chapter, int duration, int position, int buffered) {
        add("playbackProgressUpdate", id, part, chapter, duration, position);
    }
    @Override public void playbackPaused(String id) { add("playbackPaused", id); }
    @Override public void playbackStopped(String id) { add("playbackStopped", id); }
    @Override public void playbackComplete(String id) { add("playbackComplete", id); }
    @Override public void playbackFailed(String id, int code, String message) { add("playbackFailed", id, code, message); }
    @Override public void seekComplete(String id) { add("seekComplete", id); }
}
