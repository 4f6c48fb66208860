/*
 * Binds the login screen's views to the fields of a LoginActivity and routes clicks on its three
 * buttons to one handler. inject looks up each view in source through the finder by a fixed id,
 * casts it to the field's widget type and assigns it. For the login, sign-up and forgot buttons it
 * also installs a click listener that calls buttonPushed. reset nulls the same twelve fields that
 * inject fills, so inject must run before the activity reads any of them.
 */
package com.bn.nook.audio;

import butterknife.ButterKnife;

public class LoginActivity$$ViewInjector {
  /**
   * Each findRequiredView call receives a description naming the field (and method, for buttons),
   * which the finder can use to report a missing view; the cast then fixes the field's runtime
   * type.
   */
  public static void inject(final ButterKnife.Finder finder, final LoginActivity target, Object source) {
    target.mEmailView = (android.widget.EditText) finder.findRequiredView(source, 2131361962, "field 'mEmailView'");
    target.mPasswordView = (android.widget.EditText) finder.findRequiredView(source, 2131361914, "field 'mPasswordView'");
    target.mLoginFormView = (android.view.View) finder.findRequiredView(source, 2131361960, "field 'mLoginFormView'");
    target.mLoginErrorMessageView = (android.widget.TextView) finder.findRequiredView(source, 2131361961, "field 'mLoginErrorMessageView'");
    android.view.View view2131361965;
    view2131361965 = (android.view.View) finder.findRequiredView(source, 2131361965, "field 'loginButton' and method 'buttonPushed'");
    target.loginButton = (android.widget.Button) view2131361965;
    // The three buttons share one handler, buttonPushed, which tells them apart by comparing ids
    // against the fields assigned here.
    view2131361965.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public final void onClick(android.view.View view) {
          // The cast holds because this listener is attached only to the view that was just stored
          // as a Button.
          target.buttonPushed((android.widget.Button) view);
        }
      }
    );
    android.view.View view2131361966;
    view2131361966 = (android.view.View) finder.findRequiredView(source, 2131361966, "field 'signUpButton' and method 'buttonPushed'");
    target.signUpButton = (android.widget.Button) view2131361966;
    view2131361966.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public final void onClick(android.view.View view) {
          target.buttonPushed((android.widget.Button) view);
        }
      }
    );
    android.view.View view2131361967;
    view2131361967 = (android.view.View) finder.findRequiredView(source, 2131361967, "field 'forgotButton' and method 'buttonPushed'");
    target.forgotButton = (android.widget.Button) view2131361967;
    view2131361967.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public final void onClick(android.view.View view) {
          target.buttonPushed((android.widget.Button) view);
        }
      }
    );
    target.passwordCheckbox = (android.widget.CheckBox) finder.findRequiredView(source, 2131361964, "field 'passwordCheckbox'");
    target.byContinuing = (android.widget.TextView) finder.findRequiredView(source, 2131361968, "field 'byContinuing'");
    target.mLoginStatusView = (android.view.View) finder.findRequiredView(source, 2131361969, "field 'mLoginStatusView'");
    target.loginProgress = (android.widget.ProgressBar) finder.findRequiredView(source, 2131361970, "field 'loginProgress'");
    target.versionText = (android.widget.TextView) finder.findRequiredView(source, 2131361972, "field 'versionText'");
  }

  /**
   * Clears every reference inject set, so the activity no longer holds the views after this call.
   */
  public static void reset(LoginActivity target) {
    target.mEmailView = null;
    target.mPasswordView = null;
    target.mLoginFormView = null;
    target.mLoginErrorMessageView = null;
    target.loginButton = null;
    target.signUpButton = null;
    target.forgotButton = null;
    target.passwordCheckbox = null;
    target.byContinuing = null;
    target.mLoginStatusView = null;
    target.loginProgress = null;
    target.versionText = null;
  }
}
