// Stand-in for Urban Airship's rich-push message (com.urbanairship.richpush.RichPushMessage): getMessageId() gives
// the message id and markRead() marks it read.
package com.urbanairship.richpush;

import java.util.Date;

public class RichPushMessage {
    private final String messageId;
    private final String title;
    private final String body;
    private final Date sentDate;
    private boolean read;

    public RichPushMessage(String id, String title, String body, Date sentDate) {
        this.messageId = id;
        this.title = title;
        this.body = body;
        this.sentDate = sentDate;
    }

    public String getMessageId() { return messageId; }
    public void markRead() { read = true; }
    public boolean isRead() { return read; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    public Date getSentDate() { return sentDate; }
}
