// Stand-in for Urban Airship's push preferences (com.urbanairship.push.PushPreferences), reached as
// PushManager.shared().preferences: getTags() gives a mutable copy of the tags.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushPreferences {
    volatile Set<String> tags = new HashSet<String>();
    public String alias;
    public boolean pushEnabled = true;

    public Set<String> getTags() {
        return new HashSet<String>(tags);
    }
}
