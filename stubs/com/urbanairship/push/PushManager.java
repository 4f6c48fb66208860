// Stand-in for Urban Airship's push SDK (com.urbanairship.push.PushManager), with the shortened member names the app
// calls: static b() is the shared instance, field c its preferences (tags, alias, on/off), b(alias) sets the alias,
// a(tags) sets the tags, static c()/d() turn push on/off. Kept in memory; no push service is reached.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static final PushManager shared = new PushManager();
    public final PushPreferences c = new PushPreferences();

    public static PushManager b() {
        return shared;
    }

    public void b(String alias) {
        c.alias = alias;
    }

    public void a(Set<String> tags) {
        c.tags = new HashSet<String>(tags);
    }

    public static void c() {
        shared.c.pushEnabled = true;
    }

    public static void d() {
        shared.c.pushEnabled = false;
    }
}
