/*
 * Runs the sign-in screen: it checks the entered email and password, sends a login request through
 * a Retrofit NookService, and reports the outcome in an error label or by moving on to the main
 * screen. The activity is the request's Observer and also a ContentListener of the audio engine's
 * content engine, registered in onCreate and unregistered in onDestroy. A successful response
 * (onNext) stores the session details, tags the user for push and analytics, clears downloads and
 * asks the content engine to load the account; only the later contentUpdated callback starts
 * MainActivity. runExitAnimation and reverseExitAnimation swap the form and the progress view
 * around a request, and separate handlers open sign-up, password reset and the terms pages.
 */
package com.bn.nook.audio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bn.nook.api.NookService;
import com.bn.nook.model.LoginRequest;
import com.bn.nook.model.LoginResponse;
import com.bn.nook.model.NookError;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.norleno.audioengine.AudioEngineProvider;
import com.norleno.audioengine.ContentListener;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import rx.Observer;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends NookBaseActivity implements TextView.OnEditorActionListener, ContentListener, Observer<LoginResponse> {
    private static final String TAG = "LoginActivity";
    /**
     * These keys serve both as intent extra names and as shared-preference keys; EXTRA_EMAIL, for
     * example, is read from the launching intent in onCreate and written to preferences in
     * attemptLogin and onNext.
     */
    public static final String EXTRA_CUSTOMER_ID = "com.bn.nook.audio.CUSTOMER_ID";
    public static final String EXTRA_LASSO_KEY = "com.bn.nook.audio.LASSO_KEY";
    public static final String EXTRA_EMAIL = "com.bn.nook.audio.EMAIL";
    public static final String EXTRA_ACCOUNT = "com.bn.nook.audio.ACCOUNT";
    public static final String EXTRA_SESSION = "com.bn.nook.audio.SESSION";

    // Values for email and password at the time of the login attempt.
    private String mEmail;
    private String mPassword;

    /**
     * Copied from the login response in onNext so that contentUpdated can hand them to
     * MainActivity.
     */
    private String session;
    private String account;

    // Views are bound by LoginActivity$$ViewInjector
    EditText mEmailView;
    EditText mPasswordView;
    View mLoginFormView;
    TextView mLoginErrorMessageView;
    @SuppressWarnings("unused")
    Button loginButton;
    @SuppressWarnings("unused")
    Button signUpButton;
    @SuppressWarnings("unused")
    Button forgotButton;
    @SuppressWarnings("unused")
    CheckBox passwordCheckbox;
    @SuppressWarnings("unused")
    TextView byContinuing;
    View mLoginStatusView;
    ProgressBar loginProgress;
    @SuppressWarnings("unused")
    TextView versionText;

    /**
     * Default shared preferences, opened in onCreate; every write below uses apply, so it is saved
     * in the background.
     */
    private SharedPreferences appSharedPrefs;
    private RestAdapter authRestAdapter;
    private NookService nookService;

    /**
     * Stays false until onNext has asked for this account's content, so a content update that
     * arrives before a successful login does not leave the screen.
     */
    private boolean loadRequested;
    private SpannableString mByContinuingString;
    private ClickableSpan mAppTosClickableSpan;
    private ClickableSpan mStoreTosClickableSpan;
    private ClickableSpan mPrivacyClickableSpan;
    /**
     * Created in onCreate on the main thread, so the runnables it posts with a delay run on the UI
     * thread.
     */
    private Handler delayedHandler;

    /**
     * Turns three phrases inside the "by continuing" text into links; each span opens
     * LoginWebViewActivity with a different URL passed under the extra_web_url key.
     */
    private void configureByContinuingView() {
        mByContinuingString = new SpannableString(getString(R.string.login_by_continuing));
        // Make the parts of the "by continuing" text separately clickable and hook up the click handlers
        // First: Nook app terms of service
        mAppTosClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, LoginWebViewActivity.class);
                intent.putExtra(getResources().getString(R.string.extra_web_url), getResources().getString(R.string.login_app_tos_url));
                LoginActivity.this.startActivity(intent);
            }
        };
        // Next: Nook Store terms of service
        mStoreTosClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, LoginWebViewActivity.class);
                intent.putExtra(getResources().getString(R.string.extra_web_url), getResources().getString(R.string.login_store_tos_url));
                LoginActivity.this.startActivity(intent);
            }
        };
        // Third: Nook Privacy Policy
        mPrivacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, LoginWebViewActivity.class);
                intent.putExtra(getResources().getString(R.string.extra_web_url), getResources().getString(R.string.login_privacy_policy_url));
                LoginActivity.this.startActivity(intent);
            }
        };
        // Apply the spans to the string
        String valueString = getString(R.string.login_by_continuing);
        int startIndex;
        int endIndex;
        // Get the indexes of the strings we want to highlight
        startIndex = valueString.indexOf(getString(R.string.login_app_tos));
        endIndex = startIndex + getString(R.string.login_app_tos).length();
        // Make them clickable
        mByContinuingString.setSpan(mAppTosClickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Repeat for the Nook Store
        startIndex = valueString.indexOf(getString(R.string.login_store_tos));
        endIndex = startIndex + getString(R.string.login_store_tos).length();
        mByContinuingString.setSpan(mStoreTosClickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // And for the Privacy Policy
        startIndex = valueString.indexOf(getString(R.string.login_privacy_policy));
        endIndex = startIndex + getString(R.string.login_privacy_policy).length();
        mByContinuingString.setSpan(mPrivacyClickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        byContinuing.setText(mByContinuingString);
        // The link movement method is what passes taps on the text on to the ClickableSpans.
        byContinuing.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens password reset with whatever is typed in the email field; it only requires the field
     * to be non-empty, with no "@" check as in attemptLogin.
     */
    private void forgot() {
        // Reset errors.
        mEmailView.setError(null);

        // Store the entered email.
        mEmail = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_empty_email_password_reset));
            focusView = mEmailView;
            cancel = true;
        }
        // focusView is set whenever cancel is true, so requestFocus has a target.
        if ( cancel) {
            // There was an error; don't open password reset and focus the form field with the error.
            focusView.requestFocus();
        } else {
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            intent.putExtra(EXTRA_EMAIL, mEmailView.getText().toString());
            startActivity(intent);
        }

    }

    /**
     * Starts MainActivity with the session and account as extras and closes this screen;
     * runOnUiThread runs the block at once on the UI thread, otherwise posts it there.
     */
    private void proceedToMain(String session, String account) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_SESSION, session);
        intent.putExtra(EXTRA_ACCOUNT, account);
        // Start the main screen in a fresh task, replacing the current one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                // Passing 0, 0 both after starting and after finish suppresses the open and close
                // transition animations.
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    private void register() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /**
     * Attempts to sign in the account specified by the login form. If there are form
     * errors (invalid email, missing fields, etc.), the errors are presented and no actual login
     * attempt is made.
     */
    public void attemptLogin() {
        // Hide the keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

        // Hide the error label
        mLoginErrorMessageView.setVisibility(View.GONE);

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 6) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!mEmail.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // The request below is sent at once; only the progress fade-in waits, running 600 ms
            // later when the form animation ends and then fading over 300 ms.
            runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    loginProgress.setAlpha(0f);
                    loginProgress.setVisibility(View.VISIBLE);
                    loginProgress.animate().alpha(1f).setDuration(300);
                }
            });

            LoginRequest loginRequest = new LoginRequest();
            loginRequest.email = mEmail;

            // Remember the entered email.
            appSharedPrefs.edit().putString(EXTRA_EMAIL, mEmail).apply();
            loginRequest.password = mPassword;
            // Subscribing with this activity delivers the result to onNext, onError or
            // onCompleted.
            nookService.login(loginRequest).subscribe(this);
        }
    }

    /**
     * Compares ids with the three injected buttons; a button matching none of them does nothing.
     */
    public void buttonPushed(Button button) {
        if (button.getId() == loginButton.getId()) {
            attemptLogin();
        } else if (button.getId() == signUpButton.getId()) {
            register();
        } else if (button.getId() == forgotButton.getId()) {
            forgot();
        }
    }

    @Override
    public void contentError(Integer errorCode, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginErrorMessageView.setVisibility(View.VISIBLE);
                mLoginErrorMessageView.setText(message);
                reverseExitAnimation();
            }
        });
    }

    @Override
    public void contentUpdated() {
        if (loadRequested) {
            proceedToMain(session, account);
        }
    }

    @Override
    public void onCompleted() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_login);
        // Injection must follow setContentView, since the views are looked up in the layout it
        // inflated.
        ButterKnife.inject(this);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        delayedHandler = new Handler();

        // Pull in the (possibly prefilled) email address, if available
        mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        mEmailView.setText(mEmail);

        // Lets the keyboard action on the password field start a login via onEditorAction.
        mPasswordView.setOnEditorActionListener(this);

        // Shows the installed version name; if the package lookup fails the label is blank.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionText.setText("");
        }

        // The login error message is not normally visible
        mLoginErrorMessageView.setVisibility(View.GONE);

        // Create the Retrofit REST adapter objects we'll use for NOOK communications
        authRestAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("nook.api.url", "https://audio-api.example/v2")).build();

        nookService = authRestAdapter.create(NookService.class);
        loadRequested = false;
        configureByContinuingView();
        // Checked shows the password as plain text; unchecked masks it again.
        passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else {
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // From here contentUpdated and contentError can arrive; onDestroy undoes this
        // registration.
        NookAudio.audioEngine.getContentEngine().register(this);
        // Both cursors are only counted for the log line and closed right away.
        Cursor bpCursor = getContentResolver().query(AudioEngineProvider.CONTENT_URI, null, null, null, null);
        Cursor cpCursor= getContentResolver().query(AudioEngineProvider.CONTENT_URI, null, null, null, null);
        Log.d(TAG, "LoginActivity onCreate() Database now has "+bpCursor.getCount()+" books and "+cpCursor.getCount()+" chapters in it.");
        bpCursor.close();
        cpCursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        NookAudio.audioEngine.getContentEngine().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Covers the login field's IME action id and IME_NULL, which is sent for the Enter key.
        // Returning true consumes the event. A hardware Enter key comes here on key down and again
        // on key up; only the key down signs in.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
            if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            // The keyboard is hidden using the window token of the field that raised the action.
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            attemptLogin();
            return true;
        }
        // Returning false leaves any other action to the default handling.
        return false;
    }

    @Override
    public void onError(final Throwable throwable) {
        if (throwable.getCause() != null) {
            Log.e(TAG, "Login Failed! Cause: " + throwable.getCause().getMessage());
        }
        Log.e(TAG, "Login Failed! " + throwable.getMessage());
        LocalyticsEventManager.getShared().logInAttempts++;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginErrorMessageView.setVisibility(View.VISIBLE);
                if (((RetrofitError) throwable).isNetworkError()) {
                    mLoginErrorMessageView.setText(getResources().getString(R.string.error_connecting_to_nook));
                } else {
                    NookError error = (NookError) ((RetrofitError) throwable).getBodyAs(NookError.class);
                    if (error != null) {
                        mLoginErrorMessageView.setText(error.message);
                    }
                }
                reverseExitAnimation();
            }
        });
    }

    @Override
    public void onNext(LoginResponse response) {
        Log.d(TAG, "Login successful for account " + response.accountId + " and customer id "
                + response.customerId);
        NookAudio.audioEngine.setSession(response.session);
        NookPromoManager.getShared().addPromos(response.promos);

        // Register Airship for this user
        Set<String> tags = PushManager.shared().preferences.getTags();
        PushManager.shared().setAlias(response.customerId);
        tags.add("NookSignedIn");
        tags.add("NookCustomerID_" + response.customerId);
        FiksuTrackingManager.setClientId(this, response.customerId);
        FiksuTrackingManager.uploadRegistration(this, FiksuTrackingManager.RegistrationEvent.EVENT1);
        PushManager.shared().setTags(tags);

        // Store auth details in shared prefs
        appSharedPrefs.edit().putString(EXTRA_SESSION, response.session).apply();
        appSharedPrefs.edit().putString(EXTRA_ACCOUNT, response.accountId).apply();
        appSharedPrefs.edit().putString(EXTRA_CUSTOMER_ID, response.customerId).apply();
        appSharedPrefs.edit().putString(EXTRA_EMAIL, mEmail).apply();
        appSharedPrefs.edit().putString(EXTRA_LASSO_KEY, response.lassoKey).apply();
        NookAudio.audioEngine.setSession(response.session);
        LocalyticsEventManager.getShared().logInAttempts++;
        Map<String, String> loginMap = new HashMap<String, String>();
        loginMap.put("Success", "true");
        // The "Error" entry carries the attempt count including this success; e.g. two failed
        // tries followed by this one give "3".
        loginMap.put("Error", Integer.toString(LocalyticsEventManager.getShared().logInAttempts));
        loginMap.put("Customer Id", response.customerId);
        loginMap.put("Forgot Password", LocalyticsEventManager.getShared().forgotPasswordSuccess.toString());
        localyticsSession.tagEvent("Sign In", loginMap);
        localyticsSession.upload();
        // Resetting after the upload makes the next sign-in start counting from zero.
        LocalyticsEventManager.getShared().resetLogin();
        // Cancel, then delete, all downloads, then load the content for this account.
        session = response.session;
        account = response.accountId;
        NookAudio.audioEngine.getDownloadEngine().cancelAll();
        NookAudio.audioEngine.getDownloadEngine().deleteAll();
        NookAudio.audioEngine.getContentEngine().loadContent(account, null, null);
        loadRequested = true;
    }

    /**
     * Undoes runExitAnimation: the form scales back to normal size and the status view fades out
     * over 600 ms, then is hidden once the fade has finished.
     */
    public void reverseExitAnimation() {
        mLoginFormView.animate().scaleX(1f).scaleY(1f).setDuration(600).setStartDelay(0);
        mLoginStatusView.animate().alpha(0f).setDuration(600).setStartDelay(0);
        delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoginStatusView.setVisibility(View.GONE);
            }
        }, 600);
    }

    /**
     * The status view is made visible at alpha 0 first so it can fade in; the callback is posted
     * after 600 ms to match the length of the animations started here.
     */
    public void runExitAnimation(Runnable onSpinnerAtCenter) {
        mLoginStatusView.setAlpha(0f);
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().scaleX(1.5f).scaleY(1.5f).setDuration(600).setStartDelay(0);
        mLoginStatusView.animate().alpha(1f).setDuration(600).setStartDelay(0);
        delayedHandler.postDelayed(onSpinnerAtCenter, 600);
    }
}
