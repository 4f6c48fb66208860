/*
 * Holds the title, unread count and unread badge views of one drawer list row, injected from the
 * row view.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class DrawerViewHolder {
    @InjectView(R.id.list_item_title) TextView title;
    @InjectView(R.id.unread_number) TextView unreadNumber;
    @InjectView(R.id.unread_view) FrameLayout unreadView;

    public DrawerViewHolder(final View itemView) {
        ButterKnife.inject(this, itemView);
    }
}
