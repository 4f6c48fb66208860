/*
 * Binds the two FrameLayout fields of CategoryActivity: inject looks up each required view by id
 * in the source and casts it into its field, and reset sets both fields back to null.
 */
package com.bn.nook.audio;

import android.widget.FrameLayout;

import butterknife.ButterKnife;

/**
 * ViewInjector for com.bn.nook.audio.CategoryActivity
 */
public class CategoryActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.bn.nook.audio.CategoryActivity target, Object source) {
        Object view;
        view = finder.findRequiredView(source, 2131361895, "field 'contentFrame'");
        target.contentFrame = (FrameLayout)view;
        view = finder.findRequiredView(source, R.id.playerContainer, "field 'playerFrame'");
        target.playerFrame = (FrameLayout)view;
    }

  public static void reset(com.bn.nook.audio.CategoryActivity target) {
    target.contentFrame = null;
    target.playerFrame = null;
  }
}
