/*
 * Builds one drawer row per entry of the string array and reuses row views through a
 * DrawerViewHolder stored as each view's tag. Only the inbox row asks the shared rich-push inbox
 * for its unread count, and it does so on every bind.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.urbanairship.richpush.RichPushInbox;

/**
 * The five rows of the navigation drawer, titled from R.array.nav_drawer_items. The inbox row also
 * shows the number of unread messages when there are any.
 */
public class DrawerListAdapter extends BaseAdapter {
    /**
     * Row index that gets the unread badge; it must match where the inbox entry sits in
     * nav_drawer_items.
     */
    private static final int INBOX_POSITION = 3;

    private final String[] titles;
    private final LayoutInflater mInflater;

    public DrawerListAdapter(Context context) {
        titles = context.getResources().getStringArray(R.array.nav_drawer_items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public String getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
            // The holder is made once per inflated row; a recycled row brings its holder back
            // through getTag.
            convertView.setTag(new DrawerViewHolder(convertView));
        }
        DrawerViewHolder holder = (DrawerViewHolder) convertView.getTag();
        holder.title.setText(getItem(position));

        // The count is read each time the row is bound, so calling notifyDataSetChanged is enough
        // to show a new count.
        int unread = position == INBOX_POSITION ? RichPushInbox.shared().getUnreadCount() : 0;
        if (unread > 0) {
            holder.unreadNumber.setText(String.valueOf(unread));
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            // A recycled row may still show an earlier badge, so a zero count hides it explicitly.
            holder.unreadView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
