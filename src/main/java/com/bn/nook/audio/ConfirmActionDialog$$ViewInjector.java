/*
 * Binds the summary text and the confirm and cancel buttons onto ConfirmActionDialog, and fails if
 * any is absent. Both buttons pass the clicked view, cast to Button, to buttonPushed, which tells
 * them apart by id. Reset nulls the three fields but leaves the click listeners on the views.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class ConfirmActionDialog$$ViewInjector {
  public static void inject(Finder finder, final ConfirmActionDialog target, Object source) {
    View view;
    target.summary = (TextView) finder.findRequiredView(source, R.id.summary, "field 'summary'");
    view = finder.findRequiredView(source, R.id.confirm, "field 'confirm' and method 'buttonPushed'");
    target.confirm = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.buttonPushed((Button) p0);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'buttonPushed'");
    target.cancel = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.buttonPushed((Button) p0);
        }
      }
    );
  }

  public static void reset(ConfirmActionDialog target) {
    target.summary = null;
    target.confirm = null;
    target.cancel = null;
  }
}
