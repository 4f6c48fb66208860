/*
 * Account-creation screen: register validates the typed name, email, password and security answer,
 * then calls nookService.createAccount, and on success login signs in with the same email and
 * password. After login the session and ids go to shared preferences, the audio engine gets the
 * session and is asked to load the account's content, and contentUpdated then opens MainActivity
 * in a fresh task. Security questions are fetched in onCreate, and again when connectivity returns
 * if none were loaded, with this activity as their observer. Service and engine callbacks post
 * view changes to the UI thread with runOnUiThread.
 */
package com.bn.nook.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bn.nook.api.NookService;
import com.bn.nook.model.CreationResponse;
import com.bn.nook.model.LoginRequest;
import com.bn.nook.model.LoginResponse;
import com.bn.nook.model.NookAccount;
import com.bn.nook.model.NookError;
import com.bn.nook.model.SecurityQuestion;
import com.bn.nook.model.SecurityQuestionAdapter;
import com.bn.nook.model.SecurityQuestions;
import com.bn.nook.model.SerialNumber;
import com.norleno.audioengine.ContentListener;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.Set;

import javax.inject.Inject;

import retrofit.RetrofitError;

/**
 * ContentListener lets the content engine report load results. rx.Observer<SecurityQuestions> lets
 * the activity subscribe directly to getQuestions, so its onError and onNext below are the
 * question callbacks, not the account ones.
 */
public class RegisterActivity extends NookBaseActivity implements AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener, ContentListener, rx.Observer<SecurityQuestions> {
    private final static String TAG = "RegisterActivity";

    @InjectView(R.id.register_error)
    TextView mRegisterError;
    // UI references.
    @InjectView(R.id.email)
    EditText mEmailView;
    @InjectView(R.id.confirmEmail)
    EditText mConfirmEmailView;
    @InjectView(R.id.firstName)
    EditText mFirstNameView;
    @InjectView(R.id.lastName)
    EditText mLastNameView;
    @InjectView(R.id.password)
    EditText mPasswordView;
    @InjectView(R.id.confirmPassword)
    EditText mConfirmPasswordView;
    @InjectView(R.id.register_form)
    View mRegisterFormView;
    @InjectView(R.id.register_status)
    View mRegistrationStatusView;
    @InjectView(R.id.cancel_button)
    Button cancelButton;
    @InjectView(R.id.register_button)
    Button registerButton;
    @InjectView(R.id.security_question_spinner)
    Spinner securitySpinner;
    @InjectView(R.id.security_answer)
    EditText mSecurityAnswerView;
    @InjectView(R.id.by_continuing_privacy_policy_and_terms)
    TextView byContinuing;
    @InjectView(R.id.show_password)
    CheckBox passwordCheckbox;
    @InjectView(R.id.login_status)
    View mLoginStatusView;
    @InjectView(R.id.login_status_progress_bar)
    ProgressBar loginProgress;
    @InjectView(R.id.scroll_view)
    ScrollView scrollView;

    /**
     * Filled by NookAudio.get(this).inject(this) in onCreate and null before that call.
     */
    @Inject
    NookService nookService;

    private String mFirstName;
    private String mLastName;
    /**
     * Captured in register and reused by login, both for the request and for the saved EMAIL
     * preference.
     */
    String mEmail;
    private String mPassword;
    private String mSecurityAnswer;
    /**
     * Holds the chosen question's id, not its spinner position.
     */
    private int mSecurityQuestion;
    private String mConfirmEmail;
    private String mConfirmPassword;

    /**
     * session and account are set in login's onNext and passed to MainActivity by contentUpdated.
     */
    String session;
    String account;
    private String sessionId;
    private String consumerId;
    private String accountId;

    /**
     * Spinner position, 0 until the user picks an item, used as the adapter index in register.
     */
    private int questionSelected;

    private ClickableSpan mStoreTosClickableSpan;

    private ClickableSpan mAppTosClickableSpan;

    private ClickableSpan mPrivacyClickableSpan;

    private SpannableString mByContinuingString;

    /**
     * Stays null until onNext; the connectivity receiver fetches again while it is null or holds
     * an empty array.
     */
    SecurityQuestions securityQuestions;
    SecurityQuestionAdapter questionAdapter;

    private Handler delayedHandler;
    SharedPreferences appSharedPrefs;
    /**
     * Same object as this, stored so anonymous listeners can pass it as an observer or context.
     */
    RegisterActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // ButterKnife.inject must follow setContentView so the ids resolve, and both injections
        // must come before the setup below, which uses the views and nookService.
        ButterKnife.inject(this);
        NookAudio.get(this).inject(this);

        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Set up the registration form.
        mPasswordView.setOnEditorActionListener(this);
        securitySpinner.setOnItemSelectedListener(this);
        // Switches both password fields together between plain and masked text, so the
        // confirmation field always matches the checkbox.
        passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    mConfirmPasswordView.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mConfirmPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

            }
        });

        configureByContinuingView();

        // Fetched asynchronously: onNext enables the register button and onError disables it.
        nookService.getQuestions(new SerialNumber())
                .subscribe(this);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.register_actionbar_layout);

        // Registered here and unregistered in onDestroy; contentUpdated and contentError arrive
        // through this registration.
        NookAudio.audioEngine.getContentEngine().register(this);

        delayedHandler = new Handler();
        mActivity = this;

        // Connectivity broadcasts drive the retry of the question fetch; the receiver is removed
        // in onDestroy.
        registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * On a connected network, fetches the questions again if none are loaded and hides the error
     * text; other connectivity events change nothing.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The extra is read on the receiver's thread, and the view work is posted to the UI
            // thread.
            final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (networkInfo.isConnected()) {
                        // The null check must come first, and an empty array also triggers a
                        // retry; mActivity is this activity, so results reach onNext and onError
                        // below.
                        if (securityQuestions == null || securityQuestions.securityQuestions.length == 0) {
                            nookService.getQuestions(new SerialNumber())
                                    .subscribe(mActivity);
                        }
                        mRegisterError.setVisibility(View.GONE);
                    }
                }
            });
        }

    };

    /**
     * Builds the terms sentence with three clickable ranges. Each range opens WebViewActivity with
     * intent_url_title as the extra key and a different URL resource as the value.
     */
    private void configureByContinuingView() {
        mByContinuingString = new SpannableString(getString(R.string.by_creating_account));
        mAppTosClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent webIntent = new Intent(RegisterActivity.this, WebViewActivity.class);
                webIntent.putExtra(getResources().getString(R.string.intent_url_title),
                        getResources().getString(R.string.terms_of_service_url));
                startActivity(webIntent);
            }
        };
        mStoreTosClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent webIntent = new Intent(RegisterActivity.this, WebViewActivity.class);
                webIntent.putExtra(getResources().getString(R.string.intent_url_title),
                        getResources().getString(R.string.store_conditions_url));
                startActivity(webIntent);
            }
        };
        mPrivacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent webIntent = new Intent(RegisterActivity.this, WebViewActivity.class);
                webIntent.putExtra(getResources().getString(R.string.intent_url_title),
                        getResources().getString(R.string.privacy_policy_url));
                startActivity(webIntent);
            }
        };

        // Each range starts where its phrase first occurs in the full sentence and spans the
        // phrase's length. For example, a phrase found at index 40 with length 12 covers 40 to 52,
        // end exclusive. Each phrase must occur in by_creating_account: otherwise indexOf returns
        // -1 and setSpan throws on the negative start.
        String appTermsToUse = getString(R.string.by_creating_account);
        int tosStart = appTermsToUse.indexOf(getString(R.string.app_terms));
        int tosEnd = getString(R.string.app_terms).length() + tosStart;
        mByContinuingString.setSpan(mAppTosClickableSpan, tosStart, tosEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int storeToStart = appTermsToUse.indexOf(getString(R.string.store_terms));
        int storeToEnd = getString(R.string.store_terms).length() + storeToStart;
        mByContinuingString.setSpan(mStoreTosClickableSpan, storeToStart, storeToEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privacyStart = appTermsToUse.indexOf(getString(R.string.privacy_policy));
        int privacyEnd = getString(R.string.privacy_policy).length() + privacyStart;
        mByContinuingString.setSpan(mPrivacyClickableSpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        byContinuing.setText(mByContinuingString);
        // LinkMovementMethod is what routes taps inside the text to the ClickableSpans.
        byContinuing.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Signs in with the email and password captured by register. On success it stores the session
     * details, clears downloads and starts a content load whose completion arrives in
     * contentUpdated.
     */
    final void login() {
        final LoginRequest request = new LoginRequest();
        request.email = mEmail;

        // Saved before the request is sent, so the email is kept even if login fails.
        appSharedPrefs.edit().putString("com.bn.nook.audio.EMAIL", mEmail).apply();

        request.password = mPassword;

        nookService.login(request).subscribe(new rx.Observer<LoginResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(final Throwable e) {
                // A failed login counts as another create-account attempt, and the form is
                // restored so the user can retry.
                LocalyticsEventManager.getShared().createAccountAttempts++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRegisterError.setVisibility(View.VISIBLE);
                        mRegisterError.setText(e.getMessage());
                        reverseExitAnimation();
                    }
                });
            }

            @Override
            public void onNext(final LoginResponse response) {
                Log.d(TAG, "Login successful for account " + response.accountId + " and customer id " + response.customerId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this, "Logging In...", Toast.LENGTH_SHORT).show();
                    }
                });

                // The audio engine is given the session here and again below, after the
                // preferences are written.
                NookAudio.audioEngine.setSession(response.session);
                NookPromoManager.getShared().addPromos(response.promos);

                // Adds the sign-in and customer-id tags to the existing PushManager tag set and
                // aliases the device to the customer id.
                Set<String> tags = PushManager.shared().preferences.getTags();
                PushManager.shared().setAlias(response.customerId);
                tags.add("NookSignedIn");
                tags.add("NookCustomerID_" + response.customerId);
                PushManager.shared().setTags(tags);

                // Reports the create-account event with the running attempt count under the Error
                // key, then resets the counter.
                LocalyticsEventManager.getShared().createAccountAttempts++;
                HashMap<String, String> eventParameters = new HashMap<String, String>();
                eventParameters.put("Success", "true");
                eventParameters.put("Error", Integer.toString(LocalyticsEventManager.getShared().createAccountAttempts));
                eventParameters.put("Customer Id", response.customerId);
                localyticsSession.tagEvent("Create Account", eventParameters);
                localyticsSession.upload();
                LocalyticsEventManager.getShared().resetCreateAccount();

                // Each preference is written with its own editor and apply; the SESSION and
                // ACCOUNT key names match the intent extras proceedToMain sets.
                appSharedPrefs.edit().putString("com.bn.nook.audio.SESSION", response.session).apply();
                appSharedPrefs.edit().putString("com.bn.nook.audio.ACCOUNT", response.accountId).apply();
                appSharedPrefs.edit().putString("com.bn.nook.audio.CUSTOMER_ID", response.customerId).apply();
                appSharedPrefs.edit().putString("com.bn.nook.audio.EMAIL", mEmail).apply();
                appSharedPrefs.edit().putString("com.bn.nook.audio.LASSO_KEY", response.lassoKey).apply();

                NookAudio.audioEngine.setSession(response.session);
                session = response.session;
                account = response.accountId;
                // Existing downloads are cancelled and deleted before this account's content load
                // is requested.
                NookAudio.audioEngine.getDownloadEngine().cancelAll();
                NookAudio.audioEngine.getDownloadEngine().deleteAll();
                NookAudio.audioEngine.getContentEngine().loadContent(account, null, null);
                loadRequested = true;
            }
        });

    }

    /**
     * Only login's onNext sets this and nothing clears it, so content updates that arrive before a
     * successful login do not navigate.
     */
    boolean loadRequested;

    @Override
    public void contentUpdated() {
        if (loadRequested) {
            proceedToMain(session, account);
        }
    }

    /**
     * Shows the engine's message and restores the form so the user can retry. The engine calls
     * this off the UI thread, so the view changes are posted to it.
     */
    @Override
    public void contentError(Integer errorCode, final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRegisterError.setVisibility(View.VISIBLE);
                mRegisterError.setText(errorMessage);
                reverseExitAnimation();
            }
        });
    }

    /**
     * Starts MainActivity as the root of a new task, clearing this one, then finishes this screen;
     * overridePendingTransition(0, 0) around finish suppresses both transition animations. The
     * work is posted to the UI thread because the content engine calls its listeners off that
     * thread, as contentError notes.
     */
    private void proceedToMain(final String sessionExtra, final String accountExtra) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.bn.nook.audio.SESSION", sessionExtra);
        intent.putExtra("com.bn.nook.audio.ACCOUNT", accountExtra);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        RegisterActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RegisterActivity.this.startActivity(intent);
                RegisterActivity.this.overridePendingTransition(0, 0);
                RegisterActivity.this.finish();
                RegisterActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Only the cancel button is wired to this, so from the view injector the id check always
     * passes; it closes the screen without sending anything.
     */
    public void cancel(Button button) {
        if (button.getId() == cancelButton.getId()) {
            finish();
        }
    }

    /**
     * Hides the keyboard, reads and validates the fields, then calls createAccount; that
     * observer's onNext calls login, which completes the flow.
     */
    protected void register() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The answer field's window token serves for the whole form, since all fields share one
        // window.
        imm.hideSoftInputFromWindow(mSecurityAnswerView.getWindowToken(), 0);

        mRegisterError.setVisibility(View.GONE);
        // Reset errors.
        mFirstNameView.setError(null);
        mLastNameView.setError(null);
        mEmailView.setError(null);
        mConfirmEmailView.setError(null);
        mPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        // Store values at the time of the registration attempt.
        mFirstName = mFirstNameView.getText().toString();
        mLastName = mLastNameView.getText().toString();
        mEmail = mEmailView.getText().toString();
        mConfirmEmail = mConfirmEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mConfirmPassword = mConfirmPasswordView.getText().toString();

        // questionAdapter stays null until the questions arrive. The resulting
        // NullPointerException is routed to onError, which shows no_questions and disables the
        // register button, and nothing is sent.
        try {
            mSecurityQuestion = questionAdapter.getItem(questionSelected).id;
        } catch (NullPointerException e) {
            onError(new Throwable("Security questions are not set"));
            return;
        }
        mSecurityAnswer = mSecurityAnswerView.getText().toString();

        // A local flag, unrelated to the cancel method.
        boolean cancel = false;
        View focusView = null;

        // Validate the form fields, stopping at the first error.
        if (TextUtils.isEmpty(mFirstName)) {
            mFirstNameView.setError(getString(R.string.error_field_required));
            focusView = mFirstNameView;
            cancel = true;
        } else if (TextUtils.isEmpty(mLastName)) {
            mLastNameView.setError(getString(R.string.error_field_required));
            focusView = mLastNameView;
            cancel = true;
        } else if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (TextUtils.isEmpty(mConfirmEmail)) {
            mConfirmEmailView.setError(getString(R.string.error_field_required));
            focusView = mConfirmEmailView;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
            mEmailView.setError("Please enter valid email address.");
            focusView = mEmailView;
            cancel = true;
        } else if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (TextUtils.isEmpty(mConfirmPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_field_required));
            focusView = mConfirmPasswordView;
            cancel = true;
        } else if (TextUtils.isEmpty(mSecurityAnswer)) {
            mSecurityAnswerView.setError(getString(R.string.error_field_required));
            focusView = mSecurityAnswerView;
            cancel = true;
        } else if (mPassword.length() < 6 || mPassword.length() > 15) {
            mPasswordView.setError("Password must be between 6 and 15 characters.");
            focusView = mPasswordView;
            cancel = true;
        } else if (mSecurityAnswer.length() < 6 || mSecurityAnswer.length() > 15) {
            mSecurityAnswerView.setError("Answer must be between 6 and 15 characters.");
            focusView = mSecurityAnswerView;
            cancel = true;
        } else if (!TextUtils.equals(mPassword, mConfirmPassword)) {
            mPasswordView.setError(getString(R.string.pwds_mismatch));
            mConfirmPasswordView.setError(getString(R.string.pwds_mismatch));
            focusView = mPasswordView;
            cancel = true;
        } else if (!TextUtils.equals(mEmail, mConfirmEmail)) {
            mEmailView.setError(getString(R.string.pwds_mismatch));
            mConfirmEmailView.setError(getString(R.string.pwds_mismatch));
            focusView = mEmailView;
            cancel = true;
        }

        // cancel is true only when a branch also set focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // Send out a create account web service call.
            NookAccount request = new NookAccount();
            // The question id comes from the adapter item at the selected position, not from the
            // position itself.
            request.firstName = mFirstName;
            request.lastName = mLastName;
            request.email = mEmail;
            request.password = mPassword;
            request.securityQuestionId = mSecurityQuestion;
            request.securityQuestionAnswer = mSecurityAnswer;

            // The progress bar starts fading in 600 ms after the exit animation begins, when
            // delayedHandler runs this action.
            runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    loginProgress.setAlpha(0.0f);
                    loginProgress.setVisibility(View.VISIBLE);
                    loginProgress.animate()
                            .alpha(1.0f)
                            .setDuration(300);
                }
            });

            nookService.createAccount(request).subscribe(new rx.Observer<CreationResponse>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(final Throwable e) {
                    Log.e(TAG, "ERROR creating account: " + e.getMessage());
                    // Network failures show the generic login_error text. Other Retrofit errors
                    // show the server's message from the NookError body, and if that body is null
                    // the previous error text stays. Other throwables are only logged.
                    if (e instanceof RetrofitError) {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (((RetrofitError) e).isNetworkError()) {
                                    mRegisterError.setText(R.string.login_error);
                                } else {
                                    NookError error = (NookError) ((RetrofitError) e).getBodyAs(NookError.class);
                                    if (error != null) {
                                        mRegisterError.setText(error.message);
                                    }
                                }
                                mRegisterError.setVisibility(View.VISIBLE);
                                Log.e(TAG, "Got Error: " + e.getMessage());
                            }
                        });
                    } else {
                        Log.e(TAG, "Non RetrofitError being thrown. :-/ " + e.getClass().getSimpleName());
                    }

                    // Runs for every error type, so the form is restored whether or not a message
                    // was shown.
                    RegisterActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            reverseExitAnimation();
                        }
                    });
                }

                @Override
                public void onNext(final CreationResponse creationResponse) {

                    // Records the new customer id with FiksuTrackingManager before login starts.
                    FiksuTrackingManager.setClientId(mActivity, creationResponse.customerId);
                    Log.d(TAG, "Set clientid to " + creationResponse.customerId);

                    FiksuTrackingManager.uploadRegistration(RegisterActivity.this, FiksuTrackingManager.RegistrationEvent.EVENT2);
                    RegisterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this, "Account registered successfully!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Chains straight into login with the email and password captured by register.
                    login();
                }
            });

        }
    }

    /**
     * Only the password field has this listener. An action id equal to R.id.register_button, or
     * IME_NULL from the Enter key, submits the form. Returning true consumes the event. A hardware
     * Enter key calls this on key down and again on key up; only the key down submits.
     */
    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == R.id.register_button || id == EditorInfo.IME_NULL) {
            if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            register();
            return true;
        }
        return false;
    }

    /**
     * Hides the action bar, fades in the status overlay and scales the scroll view to 1.5 times
     * over 600 ms, then runs action after the same 600 ms on delayedHandler. reverseExitAnimation
     * undoes each of these steps.
     */
    public void runExitAnimation(Runnable action) {
        getSupportActionBar().hide();
        mLoginStatusView.setAlpha(0.0f);
        mLoginStatusView.setVisibility(View.VISIBLE);

        scrollView.animate().scaleX(1.5f).scaleY(1.5f)
                .setDuration(600L)
                .setStartDelay(0);

        mLoginStatusView.animate()
                .alpha(1.0f)
                .setDuration(600L)
                .setStartDelay(0);

        delayedHandler.postDelayed(action, 600L);
    }

    /**
     * Scrolls to the top, shrinks the form back to scale 1 and fades the overlay out. The overlay
     * is hidden and the action bar shown only after the 600 ms fade, so the fade stays visible.
     */
    public void reverseExitAnimation() {
        scrollView.scrollTo(0, 0);
        scrollView.animate().scaleX(1.0f).scaleY(1.0f)
                .setDuration(600L)
                .setStartDelay(0);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                mLoginStatusView.setVisibility(View.GONE);
                getSupportActionBar().show();
            }
        };

        mLoginStatusView.animate()
                .alpha(0.0f)
                .setDuration(600L)
                .setStartDelay(0);
        delayedHandler.postDelayed(run, 600L);
    }

    /**
     * Only the security spinner updates questionSelected; the cast in the log line assumes the
     * items are SecurityQuestion objects.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.security_question_spinner) {
            Log.d(TAG, "Question selected is : " + ((SecurityQuestion) parent.getItemAtPosition(position)).question);
            questionSelected = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCompleted() {
    }

    /**
     * Also called by register when questionAdapter is null. In both cases the no_questions text
     * shows and the register button stays disabled until onNext enables it.
     */
    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "Error getting security questions: " + e.getMessage());
        e.printStackTrace();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRegisterError.setText(R.string.no_questions);
                mRegisterError.setVisibility(View.VISIBLE);
                registerButton.setEnabled(false);
            }
        });
    }

    @Override
    public void onNext(SecurityQuestions securityQuestions) {
        // Stored so the connectivity receiver can tell whether another fetch is needed.
        this.securityQuestions = securityQuestions;
        for (SecurityQuestion question : securityQuestions.securityQuestions) {
            Log.d(TAG, "Question: " + question.question);
        }
        // Built on the calling thread but attached to the spinner on the UI thread; register reads
        // it, so a non-null adapter means questions have arrived.
        questionAdapter = new SecurityQuestionAdapter(this, R.layout.list_item_security_question, R.id.question, securityQuestions.securityQuestions);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                registerButton.setEnabled(true);
                securitySpinner.setAdapter(questionAdapter);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the content engine so no load callback reaches the destroyed screen.
        // The receiver call is wrapped because unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        super.onDestroy();
        NookAudio.audioEngine.getContentEngine().unregister(this);

        try {
            unregisterReceiver(mConnReceiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

}
