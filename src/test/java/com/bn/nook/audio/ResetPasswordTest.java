/*
 * Drives the forgot-password flow from the sign-in screen's forgot button to the reset screen.
 * Each test fills the reset screen's answer and password fields, taps reset, and checks the
 * screen's errors or toast. It then asks the auth endpoint whether the old or the new password
 * still signs in. open waits until the question lookup settles, with either the spinner gone or an
 * error shown, so later asserts read a loaded question. The @After hook ends the host after every
 * test, so each test starts from a new launch.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reset a password from the sign-in screen's "forgot" with the account's security question. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    /**
     * The question the reset screen shows for an account made by Host.newAccount. An unknown email
     * leaves only the "Question: " prefix, so the lookup supplies everything after it.
     */
    private static final String QUESTION = "Question: What was the name of your first pet?";

    @After
    public void end() throws Exception {
        Host.end();
    }

    /** The reset screen for the email typed on the sign-in screen, once its question lookup came back. */
    private static ResetPasswordActivity open(String email) throws Exception {
        // The email has to be typed before the forgot tap, because the reset screen opens for the
        // address found in that field.
        LoginActivity login = Host.next(LoginActivity.class, Host.launch());
        login.mEmailView.setText(email);
        login.forgotButton.performClick();
        ResetPasswordActivity reset = Host.next(ResetPasswordActivity.class);
        // Either condition ends the wait: a known email hides the spinner and an unknown one shows
        // the error. That lets this one helper serve both outcomes.
        Host.until("the question lookup", () -> reset.loadingSpinner.getVisibility() == View.GONE
                || reset.mErrorMessageView.getVisibility() == View.VISIBLE);
        return reset;
    }

    /**
     * All three fields are set on every call, so each attempt starts from a complete, known form
     * rather than from what the last attempt left behind.
     */
    private static void fill(ResetPasswordActivity r, String answer, String password, String confirm) {
        r.securityAnswer.setText(answer);
        r.newPassword.setText(password);
        r.confirmPassword.setText(confirm);
    }

    private static boolean signsIn(String email, String password) throws Exception {
        // A sign-in counts as working only when the auth reply carries a session_key. A refused
        // sign-in is expected to lack it.
        return Host.call("/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").has("session_key");
    }

    @Test
    public void theAnswerToTheAccountsQuestionResetsThePassword() throws Exception {
        String email = Host.newAccount("secret1");
        ResetPasswordActivity reset = open(email);
        assertEquals(QUESTION, reset.question.getText().toString());
        assertEquals(email, reset.email.getText().toString());

        fill(reset, "Rover1", "newpass1", "newpass1");
        reset.resetButton.performClick();
        // Both the finish and the success toast are required, so the wait does not pass if the
        // screen closes for some other reason.
        Host.until("the screen closed with its message",
                () -> reset.isFinishing() && "Password successfully reset.".equals(ShadowToast.getTextOfLatestToast()));
        // Checking both passwords shows the reset replaced the old password rather than adding a
        // second working one.
        assertTrue(signsIn(email, "newpass1"));
        assertFalse(signsIn(email, "secret1"));
    }

    @Test
    public void formChecksAWrongAnswerAndAnUnknownEmailShowTheirMessages() throws Exception {
        LoginActivity login = Host.next(LoginActivity.class, Host.launch());
        login.forgotButton.performClick();
        // An empty email is caught on the sign-in screen itself. The field error is set and no
        // activity is started, so the reset screen never opens.
        assertEquals(login.getString(R.string.error_empty_email_password_reset), String.valueOf(login.mEmailView.getError()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String email = Host.newAccount("secret1");
        ResetPasswordActivity r = open(email);
        // Each of these three attempts is refused by the form: an empty answer, a mismatched
        // confirmation, and a four-character password, which is below the six-to-fifteen range.
        fill(r, "", "newpass1", "newpass1");
        r.resetButton.performClick();
        assertEquals(r.getString(R.string.audio_all_or_none), String.valueOf(r.securityAnswer.getError()));
        fill(r, "rover1", "newpass1", "newpass2");
        r.resetButton.performClick();
        assertEquals(r.getString(R.string.audio_passwords_dont_match), String.valueOf(r.confirmPassword.getError()));
        fill(r, "rover1", "new1", "new1");
        r.resetButton.performClick();
        assertEquals("Password must be between 6 and 15 characters.", String.valueOf(r.newPassword.getError()));
        // The button stays visible after form errors, so the user can try again without reopening
        // the screen.
        assertEquals(View.VISIBLE, r.resetButton.getVisibility());

        fill(r, "rover2", "newpass1", "newpass1");
        r.resetButton.performClick();
        // rover2 passes the form checks, so the refusal comes back from the request and lands in
        // the error view. The screen stays open.
        Host.until("the refusal", () -> r.mErrorMessageView.getVisibility() == View.VISIBLE);
        assertEquals("The answer to the security question is not correct.", r.mErrorMessageView.getText().toString());
        assertEquals(View.VISIBLE, r.resetButton.getVisibility());
        assertFalse(r.isFinishing());
        // The old password still signs in, so a refused answer changed nothing.
        assertTrue(signsIn(email, "secret1"));

        // nanoTime keeps the address from matching any account made earlier in the run.
        ResetPasswordActivity unknown = open("nobody" + System.nanoTime() + "@example.com");
        assertEquals("No account was found for this email address.", unknown.mErrorMessageView.getText().toString());
        // With no account found, the question label keeps only its prefix.
        assertEquals("Question: ", unknown.question.getText().toString());
    }
}
