/*
 * Binds and clears a StoreAllCategoryViewHolder's two view fields: inject looks up each required
 * view in the source by resource id through ButterKnife's Finder and casts it, and reset sets both
 * fields back to null.
 */
package com.bn.nook.audio;

import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class StoreAllCategoryViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, StoreAllCategoryViewHolder holder, Object source)
  {
    holder.categoryListItem = ((LinearLayout)finder.findRequiredView(source, 2131361905, "field 'categoryListItem'"));
    holder.categoryName = ((TextView)finder.findRequiredView(source, 2131361907, "field 'categoryName'"));
  }
  
  public static void reset(StoreAllCategoryViewHolder holder)
  {
    holder.categoryListItem = null;
    holder.categoryName = null;
  }
}
