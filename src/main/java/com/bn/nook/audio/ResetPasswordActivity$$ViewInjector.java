/*
 * Binds eleven of ResetPasswordActivity's view fields to views looked up by resource id, and
 * routes clicks on both buttons to buttonPushed. reset clears the same eleven fields. inject must
 * run after the layout is set, because each lookup uses findRequiredView, which raises an error
 * when an id is absent rather than leaving the field null.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ResetPasswordActivity$$ViewInjector {
    /**
     * The string argument names the field, and the method where there is one, in the error raised
     * when that view is missing.
     */
    public static void inject(ButterKnife.Finder finder, final ResetPasswordActivity target, Object source) {
        target.mErrorMessageView = (TextView) finder.findRequiredView(source, R.id.audio_forgot_password_error_message, "field 'mErrorMessageView'");
        target.email = (EditText) finder.findRequiredView(source, R.id.audio_forgot_password_email, "field 'email'");
        target.question = (TextView) finder.findRequiredView(source, R.id.audio_forgot_password_question, "field 'question'");
        target.securityAnswer = (EditText) finder.findRequiredView(source, R.id.audio_forgot_password_answer, "field 'securityAnswer'");
        target.newPassword = (EditText) finder.findRequiredView(source, R.id.audio_forgot_password_new_password, "field 'newPassword'");
        target.confirmPassword = (EditText) finder.findRequiredView(source, R.id.audio_forgot_password_confirm, "field 'confirmPassword'");
        target.passwordCheckbox = (CheckBox) finder.findRequiredView(source, R.id.audio_forgot_password_show_password, "field 'passwordCheckbox'");
        View view;
        // The reset button is looked up once into a local, so that one view both fills the field
        // and receives the click listener.
        view = finder.findRequiredView(source, R.id.audio_forgot_password_reset, "field 'resetButton' and method 'buttonPushed'");
        target.resetButton = (Button) view;
        view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View p0) {
                        // The clicked view is cast back to Button, and buttonPushed tells reset
                        // from cancel by comparing ids.
                        target.buttonPushed((Button) p0);
                        }
                    });
        view = finder.findRequiredView(source, R.id.audio_forgot_password_cancel, "field 'cancelButton' and method 'buttonPushed'");
        target.cancelButton = (Button) view;
        view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View p0) {
                        // This is the same handler as the reset button's; buttonPushed dispatches
                        // on the clicked view's id, so cancel ends in finish.
                        target.buttonPushed((Button) p0);
                        }
                    });
        target.loadingSpinner = (ProgressBar) finder.findRequiredView(source, R.id.audio_forgot_password_loading, "field 'loadingSpinner'");
        target.indeterminateSpinner = (ProgressBar) finder.findRequiredView(source, R.id.audio_forgot_password_indeterminate_progress_bar, "field 'indeterminateSpinner'");
    }

    /**
     * Nulls every bound view so the activity keeps no references to them after unbinding; the
     * click listeners are not removed.
     */
    public static void reset(ResetPasswordActivity target) {
        target.mErrorMessageView = null;
        target.email = null;
        target.question = null;
        target.securityAnswer = null;
        target.newPassword = null;
        target.confirmPassword = null;
        target.passwordCheckbox = null;
        target.resetButton = null;
        target.cancelButton = null;
        target.loadingSpinner = null;
        target.indeterminateSpinner = null;
    }
}
