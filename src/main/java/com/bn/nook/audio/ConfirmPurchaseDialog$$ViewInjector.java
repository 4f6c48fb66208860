/*
 * Binds the purchase confirmation dialog's views from a layout source into the dialog's fields,
 * and wires both action buttons to the dialog's one click handler. reset clears those same fields
 * so the dialog keeps no views after teardown. inject must run after the view hierarchy exists,
 * because every lookup is required and fails when its id is absent.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ConfirmPurchaseDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ConfirmPurchaseDialog target, Object source) {
    target.summary = (TextView) finder.findRequiredView(source, R.id.summary, "field 'summary'");
    target.password = (EditText) finder.findRequiredView(source, R.id.password, "field 'password'");
    target.showPassword = (CheckBox) finder.findRequiredView(source, R.id.showPassword, "field 'showPassword'");
    target.doNotAskAgain = (CheckBox) finder.findRequiredView(source, R.id.doNotAskAgain, "field 'doNotAskAgain'");
    target.indeterminateSpinner = (ProgressBar) finder.findRequiredView(source, R.id.indeterminateSpinner, "field 'indeterminateSpinner'");
    View view;
    // Confirm and cancel share one handler, and buttonPushed tells them apart by view id, so both
    // views must really be Buttons for the casts to hold.
    view = finder.findRequiredView(source, R.id.confirm, "field 'confirm' and method 'buttonPushed'");
    target.confirm = (Button) view;
    view.setOnClickListener(
        new View.OnClickListener() {
          @Override public final void onClick(View view) {
            target.buttonPushed((Button) view);
          }
        });
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'buttonPushed'");
    target.cancel = (Button) view;
    view.setOnClickListener(
        new View.OnClickListener() {
          @Override public final void onClick(View view) {
            target.buttonPushed((Button) view);
          }
        });
    target.errorMessage = (TextView) finder.findRequiredView(source, R.id.errorMessage, "field 'errorMessage'");
  }

  /**
   * Nulls exactly the fields that inject set, including the two buttons; the click listeners stay
   * attached to the views themselves.
   */
  public static void reset(ConfirmPurchaseDialog target) {
    target.summary = null;
    target.password = null;
    target.showPassword = null;
    target.doNotAskAgain = null;
    target.indeterminateSpinner = null;
    target.confirm = null;
    target.cancel = null;
    target.errorMessage = null;
  }
}
