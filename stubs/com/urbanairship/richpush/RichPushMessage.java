// Stand-in for Urban Airship's rich-push message (com.urbanairship.richpush.RichPushMessage): field h is the message
// id and c() marks it read, as the app calls them.
package com.urbanairship.richpush;

import java.util.Date;

public class RichPushMessage {
    public final String h;
    private final String title;
    private final String body;
    private final Date sentDate;
    private boolean read;

    public RichPushMessage(String id, String title, String body, Date sentDate) {
        this.h = id;
        this.title = title;
        this.body = body;
        this.sentDate = sentDate;
    }

    public void c() { read = true; }
    public boolean isRead() { return read; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    public Date getSentDate() { return sentDate; }
}
