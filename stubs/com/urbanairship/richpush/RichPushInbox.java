// Stand-in for Urban Airship's rich-push inbox (com.urbanairship.richpush.RichPushInbox): the messages the app's
// inbox lists, held in memory. With no push service to deliver them, it starts with a few messages.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RichPushInbox {
    private static final RichPushInbox shared = new RichPushInbox();
    private final List<RichPushMessage> messages = new ArrayList<RichPushMessage>();

    private RichPushInbox() {
        // The seeded messages are added newest first, dated one hour, one day and two days before
        // the inbox is built, and getMessages keeps that insertion order without sorting.
        long now = System.currentTimeMillis();
        messages.add(new RichPushMessage("msg-3", "Two free audiobooks", "New members can pick two audiobooks from the Free Launch Promo at no cost.", new Date(now - 3600000L)));
        messages.add(new RichPushMessage("msg-2", "Today's Daily Find", "Every day one audiobook is on sale: look for the Daily Find at the top of the store.", new Date(now - 86400000L)));
        messages.add(new RichPushMessage("msg-1", "Welcome", "Thanks for listening. Your library keeps every audiobook you buy, ready to download and play.", new Date(now - 2 * 86400000L)));
    }

    public static RichPushInbox shared() {
        return shared;
    }

    /** Newest first. */
    public synchronized List<RichPushMessage> getMessages() {
        return new ArrayList<RichPushMessage>(messages);
    }

    public synchronized RichPushMessage getMessage(String id) {
        for (RichPushMessage m : messages) {
            if (m.getMessageId().equals(id)) return m;
        }
        return null;
    }

    public synchronized int getUnreadCount() {
        int n = 0;
        for (RichPushMessage m : messages) {
            if (!m.isRead()) n++;
        }
        return n;
    }
}
