/*
 * Binds the fragment's ListView from the inflated layout by the platform list id, and sets that
 * reference back to null on reset.
 */
package com.bn.nook.audio;

import android.widget.ListView;

import butterknife.ButterKnife;

public class SettingsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, SettingsFragment target, Object source) {
    target.list = (ListView) finder.findRequiredView(source, android.R.id.list, "field 'list'");
  }

  public static void reset(SettingsFragment target) {
    target.list = null;
  }
}
