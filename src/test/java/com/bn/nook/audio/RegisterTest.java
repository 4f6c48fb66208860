/*
 * Exercises sign-up from the sign-in screen. open() reaches RegisterActivity and waits for the
 * security questions, fill() sets every form field, and each test clicks register or sends Enter.
 * The checks cover each outcome: MainActivity with a stored session, a field error, the server's
 * refusal of a taken email, or a blocked form when the questions can't load. Results are confirmed
 * by calling the server's /v2/auth and /v2/my_security_question directly. Emails include
 * System.nanoTime, so each run creates a new account.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Register from the sign-in screen; its form checks, the server's refusal, and questions that fail to load. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    /** The sign-up screen, opened from the sign-in screen, once its questions came. */
    private static RegisterActivity open() throws Exception {
        LoginActivity login = Host.next(LoginActivity.class, Host.launch());
        login.signUpButton.performClick();
        RegisterActivity register = Host.next(RegisterActivity.class);
        // The register checks need a chosen question, so open() returns only once the spinner has
        // entries.
        Host.until("the security questions", () -> register.securitySpinner.getCount() > 0);
        return register;
    }

    private static void fill(RegisterActivity r, String email, String confirmEmail, String password, String confirmPassword, String answer) {
        r.mFirstNameView.setText("Ann");
        r.mLastNameView.setText("Reader");
        r.mEmailView.setText(email);
        r.mConfirmEmailView.setText(confirmEmail);
        r.mPasswordView.setText(password);
        r.mConfirmPasswordView.setText(confirmPassword);
        r.mSecurityAnswerView.setText(answer);
    }

    @Test
    public void registerCreatesTheAccountWithTheChosenQuestionAndSignsIn() throws Exception {
        RegisterActivity register = open();
        assertEquals(5, register.securitySpinner.getCount());
        // Spinner index 2 is checked below to come back from the server as question id 3.
        register.securitySpinner.setSelection(2);
        Host.until("the question shown", () -> Host.shows(register).contains("What was the make of your first car?"));

        String email = "r" + System.nanoTime() + "@example.com";
        fill(register, email, email, "secret12", "secret12", "beetle1");
        register.registerButton.performClick();
        MainActivity main = Host.next(MainActivity.class, register);

        assertEquals(email, PreferenceManager.getDefaultSharedPreferences(main).getString(LoginActivity.EXTRA_EMAIL, null));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString(LoginActivity.EXTRA_SESSION, null));
        // Signing in through the API shows the account and password were stored on the server, not
        // only the local session.
        assertTrue(Host.call("/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"secret12\"}").has("session_key"));
        assertEquals(3, Host.call("/v2/my_security_question", null, "{\"email\":\"" + email + "\"}").get("id").getAsInt());
    }

    @Test
    public void theEnterKeyInThePasswordFieldRegistersOnce() throws Exception {
        RegisterActivity register = open();
        String email = "e" + System.nanoTime() + "@example.com";
        fill(register, email, email, "secret12", "secret12", "beetle1");
        // Enter is sent as a down and an up. If each started a register, the second request for
        // the same email would be refused and show mRegisterError.
        register.mPasswordView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        register.mPasswordView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.next(MainActivity.class, register);
        // A second create-account request would be refused as a taken email.
        assertEquals(View.GONE, register.mRegisterError.getVisibility());
    }

    @Test
    public void formChecksAndATakenEmailShowTheirMessages() throws Exception {
        RegisterActivity r = open();
        // taken already has an account. Each case below differs from a valid form in one field
        // only and must fail locally, before any request.
        String taken = Host.newAccount("secret1");

        fill(r, taken, taken, "secret12", "secret12", "beetle1");
        r.mFirstNameView.setText("");
        assertError(r, r.mFirstNameView, r.getString(R.string.error_field_required));

        fill(r, "not-an-email", "not-an-email", "secret12", "secret12", "beetle1");
        assertError(r, r.mEmailView, "Please enter valid email address.");

        fill(r, taken, taken, "short", "short", "beetle1");
        assertError(r, r.mPasswordView, "Password must be between 6 and 15 characters.");

        fill(r, taken, taken, "secret12", "secret12", "dog");
        assertError(r, r.mSecurityAnswerView, "Answer must be between 6 and 15 characters.");

        fill(r, taken, taken, "secret12", "secret13", "beetle1");
        assertError(r, r.mConfirmPasswordView, r.getString(R.string.pwds_mismatch));

        fill(r, taken, "other" + taken, "secret12", "secret12", "beetle1");
        // A mismatched email confirmation reuses the password-mismatch string.
        assertError(r, r.mConfirmEmailView, r.getString(R.string.pwds_mismatch));

        fill(r, taken, taken, "secret12", "secret12", "beetle1");
        // Only a valid form reaches the server, which refuses the taken email. The progress view
        // then hides again and no activity is started.
        r.registerButton.performClick();
        Host.until("the refusal", () -> r.mRegisterError.getVisibility() == View.VISIBLE);
        assertEquals("An account already exists for this email address.", r.mRegisterError.getText().toString());
        Host.until("the form back", () -> r.mLoginStatusView.getVisibility() == View.GONE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void questionsThatCannotBeLoadedShowTheirMessageAndBlockRegister() throws Exception {
        // Keeps the current API URL, defaulting to the local server's /v2, so finally has a value
        // to restore. It then points the app at port 1 on loopback, where the question lookup
        // fails.
        String api = System.getProperty("nook.api.url", Host.server().getBaseUrl() + "/v2");
        System.setProperty("nook.api.url", "http://127.0.0.1:1/v2");
        try {
            LoginActivity login = Host.next(LoginActivity.class, Host.launch());
            login.signUpButton.performClick();
            RegisterActivity r = Host.next(RegisterActivity.class);
            Host.until("the failed lookup", () -> r.mRegisterError.getVisibility() == View.VISIBLE);
            assertEquals(r.getString(R.string.no_questions), r.mRegisterError.getText().toString());
            // With no questions loaded, the register button is disabled.
            assertFalse(r.registerButton.isEnabled());
            // Enter in the password field, with the button off, sends nothing either.
            String email = "q" + System.nanoTime() + "@example.com";
            fill(r, email, email, "secret12", "secret12", "beetle1");
            // IME_NULL is the action that Enter in the field delivers. With the button off, the
            // progress view stays hidden and the message is unchanged.
            r.mPasswordView.onEditorAction(EditorInfo.IME_NULL);
            assertEquals(View.GONE, r.mLoginStatusView.getVisibility());
            assertEquals(r.getString(R.string.no_questions), r.mRegisterError.getText().toString());
        } finally {
            // Restores the URL so later tests in the same JVM reach the local server again.
            System.setProperty("nook.api.url", api);
        }
    }

    /** A click on register shows the message on the field and sends nothing. */
    private static void assertError(RegisterActivity r, EditText field, String message) {
        r.registerButton.performClick();
        // The error is compared through String.valueOf, so a missing error reads "null" and fails.
        // The hidden progress view shows that no request was started.
        assertEquals(message, String.valueOf(field.getError()));
        assertEquals(View.GONE, r.mLoginStatusView.getVisibility());
    }
}
