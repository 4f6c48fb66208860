/*
 * Binds RegisterActivity's view fields to the layout by id and wires the two button clicks, while
 * reset nulls the same fields. inject must run after the activity's content view is set, because
 * each findRequiredView looks the id up in source and uses the description string to report a
 * missing view by field name. Only the cancel and register buttons get listeners: cancel receives
 * the clicked button and register takes no argument.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

public class RegisterActivity$$ViewInjector {
  /**
   * Each cast assumes the layout widget matches the field's type; a mismatch surfaces here as a
   * ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final RegisterActivity activity, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.register_error, "field 'mRegisterError'");
    activity.mRegisterError = (TextView) view;
    view = finder.findRequiredView(source, R.id.email, "field 'mEmailView'");
    activity.mEmailView = (EditText) view;
    view = finder.findRequiredView(source, R.id.confirmEmail, "field 'mConfirmEmailView'");
    activity.mConfirmEmailView = (EditText) view;
    view = finder.findRequiredView(source, R.id.firstName, "field 'mFirstNameView'");
    activity.mFirstNameView = (EditText) view;
    view = finder.findRequiredView(source, R.id.lastName, "field 'mLastNameView'");
    activity.mLastNameView = (EditText) view;
    view = finder.findRequiredView(source, R.id.password, "field 'mPasswordView'");
    activity.mPasswordView = (EditText) view;
    view = finder.findRequiredView(source, R.id.confirmPassword, "field 'mConfirmPasswordView'");
    activity.mConfirmPasswordView = (EditText) view;
    view = finder.findRequiredView(source, R.id.register_form, "field 'mRegisterFormView'");
    activity.mRegisterFormView = (View) view;
    view = finder.findRequiredView(source, R.id.register_status, "field 'mRegistrationStatusView'");
    activity.mRegistrationStatusView = (View) view;
    view = finder.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'cancel'");
    activity.cancelButton = (Button) view;
    ((View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        public final void onClick(android.view.View p0) {
          // The clicked view is cast back to Button and passed on, so cancel can compare its id
          // with cancelButton.
          activity.cancel((Button) p0);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.register_button, "field 'registerButton' and method 'register'");
    activity.registerButton = (Button) view;
    ((View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        public final void onClick(android.view.View p0) {
          activity.register();
        }
      }
    );
    // Spinner item selection is not wired here; RegisterActivity sets itself as the spinner's
    // listener in onCreate.
    view = finder.findRequiredView(source, R.id.security_question_spinner, "field 'securitySpinner'");
    activity.securitySpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.security_answer, "field 'mSecurityAnswerView'");
    activity.mSecurityAnswerView = (EditText) view;
    // Only the reference is bound here; the clickable terms spans are built by the activity after
    // injection.
    view = finder.findRequiredView(source, R.id.by_continuing_privacy_policy_and_terms, "field 'byContinuing'");
    activity.byContinuing = (TextView) view;
    view = finder.findRequiredView(source, R.id.show_password, "field 'passwordCheckbox'");
    activity.passwordCheckbox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.login_status, "field 'mLoginStatusView'");
    activity.mLoginStatusView = (View) view;
    view = finder.findRequiredView(source, R.id.login_status_progress_bar, "field 'loginProgress'");
    activity.loginProgress = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    activity.scrollView = (ScrollView) view;
  }

  /**
   * Nulls exactly the eighteen fields that inject sets, dropping the activity's view references;
   * listeners already set on the views stay attached.
   */
  public static void reset(RegisterActivity activity) {
    activity.mRegisterError = null;
    activity.mEmailView = null;
    activity.mConfirmEmailView = null;
    activity.mFirstNameView = null;
    activity.mLastNameView = null;
    activity.mPasswordView = null;
    activity.mConfirmPasswordView = null;
    activity.mRegisterFormView = null;
    activity.mRegistrationStatusView = null;
    activity.cancelButton = null;
    activity.registerButton = null;
    activity.securitySpinner = null;
    activity.mSecurityAnswerView = null;
    activity.byContinuing = null;
    activity.passwordCheckbox = null;
    activity.mLoginStatusView = null;
    activity.loginProgress = null;
    activity.scrollView = null;
  }
}
