/*
 * Installs its own SimpleStreamingWebServer on the engine's port in AudioEngine.proxy, over one
 * encrypted chapter in the temp folder, so EngineTestBase's reset shuts it down after the test. An
 * open-ended Range must get 206, the full Content-Range and the decrypted tail. A file that does
 * not exist must get 404. A second test calls chapter steps on a playback engine whose service is
 * not bound, and they must return without throwing.
 */
package com.norleno.audioengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.io.CryptoGrowingFileInputStream;
import com.norleno.audioengine.io.FileResolver;
import com.norleno.audioengine.io.SeekableInputStream;
import com.norleno.audioengine.io.SimpleStreamingWebServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Playing a book in the engine: the local proxy's answers to a player's ranges, and chapter steps. */
public class PlaybackProxyTest extends EngineTestBase {
    @Test
    public void anOpenRangeGetsTheChapterTailAndAMissingChapterStays404() throws Exception {
        byte[] plain = new byte[50000];
        new Random(3).nextBytes(plain);
        String key = MrCrypto.randomKey();
        File in = File.createTempFile("plain", ".mp3");
        Files.write(in.toPath(), plain);
        File dir = in.getParentFile();
        MrCrypto.encryptFile(in.getPath(), new File(dir, "c.mp3").getPath(), 20480, key);
        // the engine's proxy on its port, over files of this folder
        AudioEngine.proxy = new SimpleStreamingWebServer(10222, new FileResolver() {
            public SeekableInputStream getSeekableInputStream(String uri) throws IOException {
                File file = new File(dir, uri);
                try {
                    // Each request opens a new decrypting stream over the whole file on disk; the
                    // MrCrypto exception is wrapped to fit the resolver's IOException signature.
                    return new CryptoGrowingFileInputStream(file, file.length(), new MrCrypto(20480), key, 1 << 20);
                } catch (MrCrypto.MrCryptoException e) {
                    throw new IOException(e);
                }
            }

            public long getLength(String uri) {
                // Reports the plaintext length rather than the larger encrypted file's for every
                // uri, which is the 50000 the Content-Range must show.
                return plain.length;
            }
        });
        AudioEngine.proxy.initWebServer();

        HttpURLConnection c = get("/c.mp3", "bytes=45000-");
        assertEquals(206, c.getResponseCode());
        // 45000- on 50000 bytes ends at 49999, the last index.
        assertEquals("bytes 45000-49999/50000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(plain, 45000, 50000), c.getInputStream().readAllBytes());
        assertEquals(404, get("/gone.mp3", "bytes=0-").getResponseCode());
    }

    @Test
    public void chapterStepsBeforeThePlaybackServiceIsBoundDoNothing() {
        PlaybackEngine engine = new AudioEngine(app, "session").getPlaybackEngine();
        assertFalse(engine.started());
        engine.nextChapter();
        engine.previousChapter();
    }

    private static HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:10222" + path).openConnection();
        // Every request sends a Range and asks for the connection to close after the answer.
        c.setRequestProperty("Range", range);
        c.setRequestProperty("Connection", "close");
        return c;
    }
}
