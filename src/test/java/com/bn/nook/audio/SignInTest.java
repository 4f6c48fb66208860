/*
 * Covers the launch decision, the sign-in screen, and the consent links on the sign-in and
 * register screens. The launch test writes session and account keys to default SharedPreferences
 * and checks that the next launch forwards them to the main screen. The sign-in test first makes
 * an account and a free purchase through Host.call. A real sign-in must then store the session and
 * load the bought book into the audio engine's provider. The error test walks through the form
 * checks, a refused password and a hardware Enter, counting attempts through
 * LocalyticsEventManager. assertLinks finds each consent phrase's span and follows it.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norleno.audioengine.AudioEngineProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and sign in, with the sign-in screen's checks, and the consent links of sign in and register. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void startOpensSignInWithoutASessionAndTheMainScreenWithOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch();
        // With no stored session, the launch starts the sign-in screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // commit writes both keys synchronously, before the second launch reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LoginActivity.EXTRA_SESSION, "s-1")
                .putString(LoginActivity.EXTRA_ACCOUNT, "a-1").commit();
        Host.launch();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The stored values reach the main screen as intent extras under the same key names.
        assertEquals("s-1", main.getStringExtra(LoginActivity.EXTRA_SESSION));
        assertEquals("a-1", main.getStringExtra(LoginActivity.EXTRA_ACCOUNT));
    }

    @Test
    public void signInStoresTheSessionLoadsTheLibraryAndOpensTheMainScreen() throws Exception {
        String email = Host.newAccount("secret1");
        // A separate auth call gets the lasso_key, which is used to buy book 10006 at price 0
        // before the app signs in. This gives the library load one book to bring in.
        String lasso = Host.call("/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\"}").get("lasso_key").getAsString();
        Host.call("/v2/purchase", lasso, "{\"audioBookId\":\"10006\",\"salePrice\":0}");

        LoginActivity login = Host.next(LoginActivity.class, Host.launch());
        login.mEmailView.setText(email);
        login.mPasswordView.setText("secret1");
        login.loginButton.performClick();
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the intent queued, so the get on the next line can still read it.
        Host.until("the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Email, session and account are all kept, and the stored session equals the one handed to
        // the main screen.
        assertEquals(email, prefs.getString(LoginActivity.EXTRA_EMAIL, null));
        assertEquals(main.getStringExtra(LoginActivity.EXTRA_SESSION), prefs.getString(LoginActivity.EXTRA_SESSION, null));
        assertEquals(main.getStringExtra(LoginActivity.EXTRA_ACCOUNT), prefs.getString(LoginActivity.EXTRA_ACCOUNT, null));
        assertNotNull(main.getStringExtra(LoginActivity.EXTRA_SESSION));
        // Exactly one row for contentId 10006 shows the library load put the purchase into the
        // engine once.
        Cursor books = app.getContentResolver().query(AudioEngineProvider.CONTENT_URI, null, "contentId = ?", new String[] {"10006"}, null);
        assertEquals(1, books.getCount());
        books.close();
    }

    @Test
    public void emptyOrMalformedFieldsAndAWrongPasswordShowTheirMessages() throws Exception {
        String email = Host.newAccount("secret1");
        LoginActivity login = Host.next(LoginActivity.class, Host.launch());
        Application app = RuntimeEnvironment.getApplication();

        // With both fields empty, one tap sets the required error on both fields.
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(login.mEmailView.getError()));
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(login.mPasswordView.getError()));

        login.mEmailView.setText("no-at-sign");
        // "five5" is five characters and is rejected as an invalid password. The email without an
        // @ is rejected too, and both errors show together.
        login.mPasswordView.setText("five5");
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(login.mEmailView.getError()));
        assertEquals(login.getString(R.string.error_invalid_password), String.valueOf(login.mPasswordView.getError()));

        login.mEmailView.setText(email);
        login.mPasswordView.setText("wrong-password");
        login.loginButton.performClick();
        // The refusal appears in the error view. The status view must then hide again to return
        // the form, and no activity may have started.
        Host.until("the refusal", () -> login.mLoginErrorMessageView.getVisibility() == View.VISIBLE);
        assertEquals("The email or password you entered is incorrect.", login.mLoginErrorMessageView.getText().toString());
        Host.until("the form back", () -> login.mLoginStatusView.getVisibility() == View.GONE);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A hardware Enter in the password field signs in once, not on key down and again on key up.
        int attempts = LocalyticsEventManager.getShared().logInAttempts;
        // Key down and key up are sent as a pair. The attempt count must rise by exactly one, so
        // only one of the two events may sign in.
        login.mPasswordView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        login.mPasswordView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.until("the refusal", () -> LocalyticsEventManager.getShared().logInAttempts > attempts);
        Host.until("the form back", () -> login.mLoginStatusView.getVisibility() == View.GONE);
        assertEquals(attempts + 1, LocalyticsEventManager.getShared().logInAttempts);
    }

    @Test
    public void consentLinksOfSignInAndRegisterOpenTheirPages() throws Exception {
        LoginActivity login = Host.next(LoginActivity.class, Host.launch());
        // Sign-in links open LoginWebViewActivity and register's open WebViewActivity. The type
        // parameter accepts both because it allows any subclass of WebViewActivity.
        assertLinks(login.byContinuing, LoginWebViewActivity.class, R.string.login_app_tos, R.string.login_app_tos_url,
                R.string.login_store_tos, R.string.login_store_tos_url, R.string.login_privacy_policy, R.string.login_privacy_policy_url);
        login.signUpButton.performClick();
        RegisterActivity register = Host.next(RegisterActivity.class);
        assertLinks(register.byContinuing, WebViewActivity.class, R.string.app_terms, R.string.terms_of_service_url,
                R.string.store_terms, R.string.store_conditions_url, R.string.privacy_policy, R.string.privacy_policy_url);
    }

    /** A tap on each phrase (a string id, then its page's) opens that page in a web screen of the given type. */
    private static void assertLinks(TextView view, Class<? extends WebViewActivity> type, int... phraseAndUrl) {
        // The cast needs the text to carry spans. Ids come in pairs of a phrase and its URL, so
        // the loop steps by 2.
        Spanned text = (Spanned) view.getText();
        for (int i = 0; i < phraseAndUrl.length; i += 2) {
            String phrase = view.getContext().getString(phraseAndUrl[i]);
            int at = text.toString().indexOf(phrase);
            // Exactly one clickable span must cover the phrase's first occurrence, and the phrase
            // is used as the failure message.
            ClickableSpan[] spans = text.getSpans(at, at + phrase.length(), ClickableSpan.class);
            assertEquals(phrase, 1, spans.length);
            // onClick is called directly with the view, as a tap on the span would do. The page it
            // opens must load the paired URL.
            spans[0].onClick(view);
            WebViewActivity page = Host.next(type);
            assertEquals(view.getContext().getString(phraseAndUrl[i + 1]), shadowOf(page.webView).getLastLoadedUrl());
        }
    }
}
