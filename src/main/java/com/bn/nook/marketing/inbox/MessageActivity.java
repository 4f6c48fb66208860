/*
 * Looks up the message named by the intent's id in the shared inbox, shows its title and its HTML
 * body as styled text, and marks it read; Up closes the screen.
 */
package com.bn.nook.marketing.inbox;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.bn.nook.audio.MainActivity;
import com.bn.nook.audio.NookBaseActivity;
import com.bn.nook.audio.R;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

/**
 * Shows one rich-push message, the one whose id is in EXTRA_MESSAGE_ID_KEY, and marks it read. An
 * unknown id closes the screen.
 */
public class MessageActivity extends NookBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up before any layout is set, so a missing message finishes the screen without
        // inflating anything.
        RichPushMessage message = RichPushInbox.shared().getMessage(getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_ID_KEY));
        if (message == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_message);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(message.getTitle());
        ((TextView) findViewById(R.id.message_title)).setText(message.getTitle());
        ((TextView) findViewById(R.id.message_body)).setText(Html.fromHtml(message.getBody()));
        // Marked read only after it has been shown; the inbox list picks this up when it next
        // resumes.
        message.markRead();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the previous screen by finishing, not by starting a new parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
