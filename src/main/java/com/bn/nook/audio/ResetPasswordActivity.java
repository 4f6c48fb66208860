/*
 * Screen for resetting a password by answering a security question. onCreate takes the email from
 * the launching intent, fills the field and asks the injected service for that account's question,
 * and the question is requested again whenever the email field loses focus. A reset, from the
 * button or an editor action, validates the answer and both passwords, hides the buttons behind a
 * spinner and submits a reset request. The activity is the RxJava Observer for every request:
 * onNext tells a question from an HTTP response by its type, and onError shows a network or server
 * message and restores the buttons. Both kinds of request send the string stored under LASSO_KEY
 * in the default shared preferences, or null when that key is absent.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bn.nook.api.NookService;
import com.bn.nook.model.NookError;
import com.bn.nook.model.PasswordResetRequest;
import com.bn.nook.model.SecurityQuestion;
import com.bn.nook.model.SecurityQuestionRequest;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;

public class ResetPasswordActivity extends NookBaseActivity implements View.OnFocusChangeListener, TextView.OnEditorActionListener, Observer<Object> {

    private static final String TAG = "ResetPasswordActivity";
    /**
     * Set to this in onCreate; toasts shown by displayMessage use it.
     */
    Context mContext;
    @Inject NookService nookService;
    TextView mErrorMessageView;
    EditText email;
    TextView question;
    EditText securityAnswer;
    EditText newPassword;
    EditText confirmPassword;
    CheckBox passwordCheckbox;
    Button resetButton;
    Button cancelButton;
    ProgressBar loadingSpinner;
    ProgressBar indeterminateSpinner;
    private SharedPreferences appSharedPrefs;
    /**
     * Last question received in onNext, kept so that the UI-thread runnable can read it when it
     * runs.
     */
    SecurityQuestion mSecurityQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_reset_password_activity);
        // Views must be bound and the service injected before the listener setup and the request
        // below, which use both.
        ButterKnife.inject(this);
        NookAudio.get(this).inject(this);

        confirmPassword.setOnEditorActionListener(this);
        // If the answer field takes focus, the soft keyboard is forced visible for this window.
        if (securityAnswer.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mContext = this;

        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The email pre-fills the field and seeds the first question request.
        String emailString = this.getIntent().getExtras().getString("com.bn.nook.audio.EMAIL");
        email.setText(emailString);
        SecurityQuestionRequest securityQuestionRequest = new SecurityQuestionRequest(emailString);

        email.setOnFocusChangeListener(this);
        question.setText("Question: ");
        // The small spinner stays until onNext receives a SecurityQuestion or onError runs.
        loadingSpinner.setVisibility(View.VISIBLE);

        // The returned subscription is not kept; results come back through this activity's onNext
        // and onError.
        nookService.getQuestion(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY",null),securityQuestionRequest).subscribe(this);
        passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked shows plain text and unchecked masks it, always in both password fields
                // together.
                if (isChecked) {
                    newPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });


        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.audio_bn_logo);
    }

    /**
     * Posts to the UI thread so that observer callbacks can call it; each message is also logged
     * at error level.
     */
    private void displayMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Displaying message: " + message);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Validation stops at the first failure, in this order: empty answer, empty new password,
     * empty confirmation, mismatch, then length. Example: with an answer filled in and both
     * passwords "abc12", the match check passes but the length of 5 fails, so only newPassword
     * gets the error and the focus.
     */
    private void reset() {

        // Reset errors
        email.setError(null);
        securityAnswer.setError(null);
        newPassword.setError(null);
        confirmPassword.setError(null);
        mErrorMessageView.setVisibility(View.GONE);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(securityAnswer.getText())) {
            securityAnswer.setError(getString(R.string.audio_all_or_none));
            focusView = securityAnswer;
            cancel = true;
        } else if (TextUtils.isEmpty(newPassword.getText())) {
            newPassword.setError(getString(R.string.audio_all_or_none));
            focusView = newPassword;
            cancel = true;
        } else if (TextUtils.isEmpty(confirmPassword.getText())) {
            confirmPassword.setError(getString(R.string.audio_all_or_none));
            focusView = confirmPassword;
            cancel = true;
        } else if (!TextUtils.equals(newPassword.getText(), confirmPassword.getText())) {
            newPassword.setError(getString(R.string.audio_passwords_dont_match));
            confirmPassword.setError(getString(R.string.audio_passwords_dont_match));
            focusView = newPassword;
            cancel = true;
        } else if (!(newPassword.length() >= 6 && newPassword.length() <= 15)){
            newPassword.setError("Password must be between 6 and 15 characters.");
            focusView = newPassword;
            cancel = true;

        }
        // On failure the first invalid field takes focus and no request is sent.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The buttons stay hidden while the request is in flight; onNext or onError makes them
            // visible again.
            runOnUiThread(new Runnable() {
                public void run() {
                    resetButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    mErrorMessageView.setVisibility(View.GONE);
                    indeterminateSpinner.setVisibility(View.VISIBLE);
                }
            });

            // The email is read from the field, so if the user edited it, the edited value is sent
            // rather than the intent extra.
            PasswordResetRequest  passwordResetRequest = new PasswordResetRequest(email.getText().toString(),
                    securityAnswer.getText().toString(),
                    newPassword.getText().toString());

            nookService.resetPassword(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY", null),passwordResetRequest).subscribe(this);
        }

    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Handles the reset action id and IME_NULL. Returning true consumes the event, and any
        // other action is left to the default handling. A hardware Enter key comes here on key
        // down and again on key up; only the key down resets.
        if (id == R.id.audio_forgot_password_reset || id == EditorInfo.IME_NULL) {
            if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            reset();
            return true;
        }
        return false;
    }

    public void buttonPushed(Button button) {
        // Dispatches by comparing view ids, so any other Button passed in does nothing.
        if (button.getId() == cancelButton.getId()) {
            finish();
        } else if (button.getId() == resetButton.getId()) {
            reset();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // This runs both when the field gains focus and when it loses it; an empty email gets the
        // error either way and sends no request.
        if (TextUtils.isEmpty(email.getText())){
            email.setError(getString(R.string.audio_all_or_none));
        } else {
            // Fetch the security question once the email field loses focus
            if (!hasFocus){
                // Each loss of focus sends a new question request; the question resets to its bare
                // label and any earlier error is hidden until a result arrives.
                nookService.getQuestion(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY",null),new SecurityQuestionRequest(email.getText().toString())).subscribe(this);
                question.setText("Question: ");
                loadingSpinner.setVisibility(View.VISIBLE);
                mErrorMessageView.setText(null);
                mErrorMessageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(final Throwable e) {
        // Every failure, from either kind of request, adds to the attempt counter that a later
        // success reports.
        LocalyticsEventManager.getShared().forgotPasswordAttempts++;
        Log.e(TAG,"ERROR getting question: " + e.getMessage());
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mErrorMessageView.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                indeterminateSpinner.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.GONE);
                // A network error shows a fixed string. Otherwise the body is parsed as NookError
                // and its message is shown; a body that parses to null leaves the view's current
                // text.
                if (((RetrofitError) e).isNetworkError()) {
                    mErrorMessageView.setText(getResources().getString(R.string.audio_network_error));
                } else {
                    NookError error = (NookError) ((RetrofitError) e).getBodyAs(NookError.class);
                    if (error != null) {
                        mErrorMessageView.setText(error.message);
                    }
                }
            }
        });
    }

    @Override
    public void onNext(Object o) {
        // A Response is the reset reply and a SecurityQuestion is the question reply; any other
        // type is ignored.
        if (o instanceof Response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    mErrorMessageView.setVisibility(View.GONE);
                    indeterminateSpinner.setVisibility(View.GONE);
                }
            });
            // The counter is raised before the status check, so the count reported on success
            // includes this attempt. Example: one failed request followed by a 200 reports Error
            // as 2.
            LocalyticsEventManager.getShared().forgotPasswordAttempts++;
            // Only status 200 counts as success; any other status toasts the response's toString.
            // Both paths then close the screen.
            if (((Response)o).getStatus() == 200){
                displayMessage("Password successfully reset.");
                Map<String,String> flow = new HashMap<String, String>();
                flow.put("Success","true");
                flow.put("Error", Integer.toString(LocalyticsEventManager.getShared().forgotPasswordAttempts));
                // The event is tagged with the attempt count and uploaded before the counters are
                // reset.
                localyticsSession.tagEvent("Forget Password",flow);
                localyticsSession.upload();
                LocalyticsEventManager.getShared().resetForgotPassword();
                // Because the success flag is set after resetForgotPassword, it stays true
                // whatever that call resets.
                LocalyticsEventManager.getShared().forgotPasswordSuccess = true;

            } else {
                displayMessage(((Response)o).toString());
            }
            finish();
        } else if (o instanceof SecurityQuestion){
            // Read later by the UI-thread runnable, which shows the question text and hides the
            // small spinner.
            mSecurityQuestion = (SecurityQuestion) o;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    question.setText("Question: " + mSecurityQuestion.question);
                    loadingSpinner.setVisibility(View.GONE);
                }
            });
        }
    }
}
