/*
 * Binds and clears PurchaseFailedDialog's button. inject finds the required view
 * purchase_failed_Dialog_cancelButton in the source and stores it in reviewButton as a Button.
 * reset sets the field back to null.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;

public class PurchaseFailedDialog$$ViewInjector {
  public static void inject(final Finder finder, final com.bn.nook.audio.PurchaseFailedDialog target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.purchase_failed_Dialog_cancelButton, "field 'reviewButton'");
    target.reviewButton = (Button) view;
  }

  public static void reset(com.bn.nook.audio.PurchaseFailedDialog target) {
    target.reviewButton = null;
  }
}
