/*
 * Signs a new account in through Host, opens drawer row 3, and checks that every inbox message
 * title is on screen. It then taps the second message, and checks that MessageActivity shows its
 * title and body and that the message is now read.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bn.nook.marketing.inbox.MessageActivity;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Inbox section (InboxFragment) and MessageActivity. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void aMessageOpenedFromTheInboxIsShownAndMarkedRead() throws Exception {
        MainActivity main = Host.signIn(Host.newAccount("secret1"), "secret1");
        Host.section(main, 3);
        List<RichPushMessage> messages = RichPushInbox.shared().getMessages();
        String shown = Host.shows(main);
        for (RichPushMessage m : messages) {
            assertTrue(shown, shown.contains(m.getTitle()));
        }
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Row 1 is the second message, so the inbox must hold at least two messages or get throws;
        // the message must also start unread.
        int row = 1;
        RichPushMessage message = messages.get(row);
        assertFalse(message.isRead());

        // Position and id are both the row index; Host.next then builds the activity from the
        // intent the tap started.
        list.performItemClick(list.getChildAt(row), row, row);
        MessageActivity opened = Host.next(MessageActivity.class);
        String page = Host.shows(opened);
        assertTrue(page, page.contains(message.getTitle()) && page.contains(message.getBody()));
        assertTrue(message.isRead());
        opened.finish();
    }
}
