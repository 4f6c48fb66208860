/*
 * Binds a category row's layout and its name text view by resource id into CategoryListViewHolder,
 * failing through the finder if either is missing; reset nulls both fields.
 */
package com.bn.nook.audio;

import butterknife.ButterKnife.Finder;

/** com.bn.nook.audio.CategoryListViewHolder$$ViewInjector */
public class CategoryListViewHolder$$ViewInjector {
  public static void inject(Finder finder, final com.bn.nook.audio.CategoryListViewHolder target, Object source) {
    target.categoryListItem = (android.widget.LinearLayout) finder.findRequiredView(source, 2131361905, "field 'categoryListItem'");
    target.categoryName = (android.widget.TextView) finder.findRequiredView(source, 2131361907, "field 'categoryName'");
  }

  public static void reset(com.bn.nook.audio.CategoryListViewHolder target) {
    target.categoryListItem = null;
    target.categoryName = null;
  }
}
