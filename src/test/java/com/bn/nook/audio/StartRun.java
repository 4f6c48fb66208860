package com.bn.nook.audio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app launched in Robolectric, its host, against the stand-in servers (README).
 * Prints which screen came up and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void start() throws Exception {
        System.out.println("Stand-in servers at " + Host.server().getBaseUrl());
        Activity launcher = Host.launch();
        Activity screen = Host.next();
        Host.until("the screen to settle", () -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + Host.shows(screen));
        Host.end();
    }
}
