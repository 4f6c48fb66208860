/*
 * Shows the shared rich-push inbox in a ListView through an inner adapter that holds its own copy
 * of the message list. The copy is replaced on each resume and the list redrawn; a tap passes the
 * message at that position to openMessage, which hands it to the attached Listener.
 */
package com.bn.nook.marketing.inbox;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.audio.R;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rich-push inbox, newest as the inbox gives them; unread messages are shown in bold. A
 * tap opens the message through the Listener. The list is read again on each resume, so a message
 * read meanwhile shows as read.
 */
public class InboxFragment extends AbstractInboxFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Made once with the fragment, so it outlives view recreation; onCreateView only attaches it
     * to the new ListView.
     */
    private final MessageAdapter adapter = new MessageAdapter();

    public InboxFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // The empty view appears whenever the adapter count is zero, including before the first
        // onResume.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading on resume, not once, picks up messages marked read in MessageActivity.
        adapter.setMessages(RichPushInbox.shared().getMessages());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's copy, so the message opened is the one drawn in that
        // row.
        openMessage(adapter.getItem(position));
    }

    private class MessageAdapter extends BaseAdapter {
        private List<RichPushMessage> messages = new ArrayList<RichPushMessage>();

        void setMessages(List<RichPushMessage> messages) {
            // Copying keeps the shown list fixed until the next setMessages, even if the inbox's
            // own list changes meanwhile.
            this.messages = new ArrayList<RichPushMessage>(messages);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public RichPushMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // No holder is kept, so both TextViews are looked up again on each bind.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_list_item, parent, false);
            }
            RichPushMessage message = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.inbox_message_title);
            TextView date = (TextView) convertView.findViewById(R.id.inbox_message_date);
            title.setText(message.getTitle());
            // Set for read and unread alike, since a recycled row may still carry bold from
            // another message.
            title.setTypeface(null, message.isRead() ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
            // A missing sent date shows as an empty string; otherwise the device's date format is
            // used.
            date.setText(message.getSentDate() == null ? "" : DateFormat.getDateFormat(parent.getContext()).format(message.getSentDate()));
            return convertView;
        }
    }
}
