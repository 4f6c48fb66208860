package com.norleno.audioengine;

/**
 * The engine keeps its proxy and listener lists in static fields, which outlive a test's
 * Application: each test starts from none, since the proxy serves the files of its own context.
 */
public final class Engines {
    private Engines() {
    }

    public static boolean proxyRunning() {
        return AudioEngine.proxy != null && AudioEngine.proxy.isAlive();
    }

    /**
     * Ends a test's playback service as Android does when the app goes; else its ticks and player
     * would go on reporting, through the static listener list, to the next test's listeners. The
     * ended test's screens live on in this process and may still post a last update that reads the
     * player's state, so the released player stays in place for them.
     */
    public static void destroy(PlaybackService service) {
        service.progressBoradcastHandler.getLooper().quit();
        FindawayMediaPlayer released = service.mMediaPlayer;
        service.onDestroy();
        service.mMediaPlayer = released;
    }

    public static void reset() {
        if (AudioEngine.proxy != null) {
            AudioEngine.proxy.shutdown();
            AudioEngine.proxy = null;
        }
        if (DownloadEngine.downloadListeners != null) {
            DownloadEngine.downloadListeners.clear();
        }
        if (ContentEngine.contentListeners != null) {
            ContentEngine.contentListeners.clear();
        }
    }
}
