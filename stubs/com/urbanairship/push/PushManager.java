// Stand-in for Urban Airship's push SDK (com.urbanairship.push.PushManager): static shared() is the shared instance,
// field preferences its preferences (tags, alias, on/off), setAlias(alias) sets the alias, setTags(tags) sets the
// tags, static enablePush()/disablePush() turn push on/off. Kept in memory; no push service is reached.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static final PushManager shared = new PushManager();
    public final PushPreferences preferences = new PushPreferences();

    public static PushManager shared() {
        return shared;
    }

    public void setAlias(String alias) {
        preferences.alias = alias;
    }

    public void setTags(Set<String> tags) {
        preferences.tags = new HashSet<String>(tags);
    }

    public static void enablePush() {
        shared.preferences.pushEnabled = true;
    }

    public static void disablePush() {
        shared.preferences.pushEnabled = false;
    }
}
