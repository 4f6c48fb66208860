/*
 * Binds the dialog's views from an inflated layout and clears them again. inject looks up each
 * required view by id, casts it to the field's widget type and stores it on the dialog. Confirm
 * and cancel both route their clicks to the single buttonPushed handler, which tells them apart by
 * id. reset nulls every bound field so the dialog keeps no views after teardown.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class ConfirmPasswordDialog$$ViewInjector {
  public static void inject(Finder finder, final com.bn.nook.audio.ConfirmPasswordDialog target, Object source) {
    target.summary = (TextView)finder.findRequiredView(source, R.id.summary, "field 'summary'");
    target.password = (EditText)finder.findRequiredView(source, R.id.password, "field 'password'");
    target.indeterminateSpinner = (ProgressBar)finder.findRequiredView(source, R.id.indeterminateSpinner, "field 'indeterminateSpinner'");
    View view;
    // The description string is what the finder reports if this view is missing, so it names both
    // the field and the click handler that depend on it.
    view = finder.findRequiredView(source, R.id.confirm, "field 'confirm' and method 'buttonPushed'");
    target.confirm = (Button)view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View p0) {
        // The cast holds because this listener is attached only to the view stored as the confirm
        // Button.
        target.buttonPushed((Button)p0);
      }
    });
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'buttonPushed'");
    target.cancel = (Button)view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View p0) {
        target.buttonPushed((Button)p0);
      }
    });
    target.errorMessage = (TextView)finder.findRequiredView(source, R.id.errorMessage, "field 'errorMessage'");
    target.showPassword = (CheckBox)finder.findRequiredView(source, R.id.showPassword, "field 'showPassword'");
  }

  public static void reset(com.bn.nook.audio.ConfirmPasswordDialog target) {
    target.summary = null;
    target.password = null;
    target.indeterminateSpinner = null;
    target.confirm = null;
    target.cancel = null;
    target.errorMessage = null;
    target.showPassword = null;
  }
}
