/*
 * Holds the browse-all row's list item and name label, which ButterKnife fills from the given view
 * on construction; StoreAdapter stores this holder as the row view's tag for reuse.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class StoreAllCategoryViewHolder
{
    private static final String TAG = "CategoryViewHolder";

    @InjectView (R.id.categoryListItem) LinearLayout categoryListItem;
    @InjectView (R.id.catName)    TextView categoryName;
    
    public  StoreAllCategoryViewHolder(View view) {
        ButterKnife.inject(this, view);
    }
}
