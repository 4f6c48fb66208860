package com.norleno.audioengine;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The engine on a plain Application (the app's own Application starts its engine too); each test
 * starts from no proxy and no listeners (Engines.reset) and stops the proxy it started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class EngineTestBase {
    final Recorder events = new Recorder();
    Application app;

    @Before
    public void resetEngine() {
        app = RuntimeEnvironment.getApplication();
        Engines.reset();
    }

    @After
    public void stopProxy() throws InterruptedException {
        for (int i = 0; i < 50 && (!Engines.proxyRunning()); i++) {
            Thread.sleep(100);
        }
        resetEngine();
    }

    /** GET through the proxy; the connection is kept open for the next call only when keepAlive is set. */
    static byte[] fetch(String url, String range, int expectedCode, boolean keepAlive) throws Exception {
        for (int tries = 0; ; tries++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (range != null) {
                c.setRequestProperty("Range", range);
            }
            if (!keepAlive) {
                c.setRequestProperty("Connection", "close");
            }
            try {
                assertEquals(expectedCode, c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            } catch (java.net.ConnectException notYetListening) {
                if (tries > 50) {
                    throw notYetListening;
                }
                Thread.sleep(100);
            }
        }
    }
}
