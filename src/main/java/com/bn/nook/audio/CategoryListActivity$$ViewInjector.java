/*
 * ButterKnife view binding for CategoryListActivity: inject finds each required view by its
 * resource id inside source and stores it in the activity's package-visible fields, failing
 * through the finder when one is missing; reset sets the same five fields back to null.
 */
package com.bn.nook.audio;

import butterknife.ButterKnife.Finder;

/** com.bn.nook.audio.CategoryListActivity$$ViewInjector */
public class CategoryListActivity$$ViewInjector {
  public static void inject(Finder finder, final com.bn.nook.audio.CategoryListActivity target, Object source) {
    target.listView = (android.widget.ListView) finder.findRequiredView(source, 16908298, "field 'listView'");
    target.emptyLayout = (android.widget.RelativeLayout) finder.findRequiredView(source, 16908292, "field 'emptyLayout'");
    target.emptyProgress = (android.widget.ProgressBar) finder.findRequiredView(source, 2131361903, "field 'emptyProgress'");
    target.playerFragment = (android.widget.FrameLayout) finder.findRequiredView(source, 2131361904, "field 'playerFragment'");
    target.mainLayout = (android.widget.FrameLayout) finder.findRequiredView(source, 2131361899, "field 'mainLayout'");
  }

  /**
   * Clears every field that inject sets, so the activity keeps no reference to the old views.
   */
  public static void reset(com.bn.nook.audio.CategoryListActivity target) {
    target.listView = null;
    target.emptyLayout = null;
    target.emptyProgress = null;
    target.playerFragment = null;
    target.mainLayout = null;
  }
}
