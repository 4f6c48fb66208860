/*
 * View holder for a store category row whose grid children each carry a ContentViewHolder tag;
 * when the grid layout signals unregister, it recycles all of them.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bn.nook.util.UnregisterLinearLayout;

public class StoreCategoryViewHolder implements UnregisterListener {
    private static final String TAG = "CategoryViewHolder";

    LinearLayout categoryListItem;
    FrameLayout categoryHeader;
    TextView categoryName;
    ImageView seeMore;
    UnregisterLinearLayout storeGridItem;

    public StoreCategoryViewHolder(View convertView) {
        ButterKnife.inject(this, convertView);
        storeGridItem.setUnregisterListener(this);
    }

    public void recycle() {
        for (int i = 0; i < storeGridItem.getChildCount(); i++) {
            View child = storeGridItem.getChildAt(i);
            // Every child must carry a ContentViewHolder as its tag, or the recycle call fails on
            // a null holder.
            ContentViewHolder holder = (ContentViewHolder)child.getTag();

            holder.recycle();
        }
    }

    @Override
    public void shouldUnregister() {
        recycle();
    }
}
