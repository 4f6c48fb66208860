/*
 * Caches the views of one category row, binding them through ButterKnife from the inflated row
 * view passed to the constructor.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class CategoryListViewHolder {
	private static final String TAG = "CategoryViewHolder";
	
	LinearLayout categoryListItem;
	TextView categoryName;

    public CategoryListViewHolder(View v) {
    	ButterKnife.inject(this, v);
    }
}
