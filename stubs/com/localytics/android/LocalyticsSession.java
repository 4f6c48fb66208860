// Stand-in for the Localytics analytics SDK session (com.localytics.android.LocalyticsSession): open() opens the
// session, tagEvent(event, attributes) tags an event, upload() uploads. Nothing is sent anywhere: tagged events are
// kept in memory.
package com.localytics.android;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
    public final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<Map.Entry<String, Map<String, String>>>();
    public boolean open;
    public int uploaded;

    public LocalyticsSession(Context context) {
    }

    public synchronized void open() {
        open = true;
    }

    public synchronized void tagEvent(String event, Map<String, String> attributes) {
        Map<String, String> copy = attributes == null ? new HashMap<String, String>() : new HashMap<String, String>(attributes);
        events.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(event, copy));
    }

    public synchronized void upload() {
        uploaded = events.size();
    }

    synchronized void close() {
        open = false;
    }
}
