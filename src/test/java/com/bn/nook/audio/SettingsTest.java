/*
 * Exercises the drawer's settings section after signing a new account in and switching to section
 * 4. Rows are tapped by index through tap. Results are read back from default SharedPreferences,
 * the PushManager flag, started intents and web screens. The row constants follow the order of the
 * settings XML, and the page loop relies on the five link rows sitting right after FEEDBACK. The
 * lock test wraps the password dialog's listener to count how many failures one cancel reports.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Settings section (SettingsFragment, ConfirmPasswordDialog, WebViewActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    // Rows of R.xml.settings.
    private static final int WIFI = 0, LOCK = 1, NOTIFICATIONS = 2, FEEDBACK = 3, VERSION = 9;

    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void settingsAreKeptAndTheirPagesAndMailOpen() throws Exception {
        String email = Host.newAccount("secret1");
        MainActivity main = Host.signIn(email, "secret1");
        Host.section(main, 4);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The expected version text comes from the installed package's versionName. texts puts
        // each non-empty text on its own line, giving "App Version\n<version>\n".
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals("App Version\n" + version + "\n", texts(list.getAdapter().getView(VERSION, null, list)));

        tap(list, WIFI);
        // The read default is true, so an unset key would fail the assert. Only a stored false
        // passes.
        assertFalse(prefs(main).getBoolean(main.getString(R.string.key_wifi), true));
        tap(list, NOTIFICATIONS);
        assertFalse(prefs(main).getBoolean(main.getString(R.string.key_settings_notifications), true));
        // Notifications are toggled twice. This shows one tap writes the preference and also flips
        // pushEnabled on the shared PushManager, in each direction.
        assertFalse(PushManager.shared().preferences.pushEnabled);
        tap(list, NOTIFICATIONS);
        assertTrue(prefs(main).getBoolean(main.getString(R.string.key_settings_notifications), false));
        assertTrue(PushManager.shared().preferences.pushEnabled);

        tap(list, FEEDBACK);
        // Feedback starts a chooser, and the actual mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.key_email_target), mail.getDataString());
        assertEquals(main.getString(R.string.feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the body's login line is checked. The rest of the body text is not compared.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Login:\t" + email + "\n"));

        // The array order must match the rows after FEEDBACK: row FEEDBACK+1 loads pages[0], and
        // so on up to row FEEDBACK+5 with pages[4].
        int[] pages = {R.string.url_app_tos_title, R.string.url_app_tos, R.string.url_app_privacy, R.string.url_app_trademarks, R.string.url_app_faq};
        for (int i = 0; i < pages.length; i++) {
            tap(list, FEEDBACK + 1 + i);
            WebViewActivity page = Host.next(WebViewActivity.class);
            assertEquals(main.getString(pages[i]), shadowOf(page.webView).getLastLoadedUrl());
            page.finish();
        }
    }

    @Test
    public void turningOffTheMessageLockNeedsThePassword() throws Exception {
        String email = Host.newAccount("secret1");
        MainActivity main = Host.signIn(email, "secret1");
        Host.section(main, 4);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The adapter's item for this row is the CheckBoxPreference itself, so its checked state
        // can be read directly rather than through a view.
        CheckBoxPreference lock = (CheckBoxPreference) list.getAdapter().getItem(LOCK);
        String key = main.getString(R.string.key_lock_messages);

        tap(list, LOCK);
        ConfirmPasswordDialog dialog = Host.fragment(main, ConfirmPasswordDialog.class);
        ((TextView) dialog.getView().findViewById(R.id.password)).setText("wrong12");
        // A wrong password is sent for checking. The dialog shows the refusal in its own
        // errorMessage view and stays open.
        dialog.getView().findViewById(R.id.confirm).performClick();
        Host.until("the message", () -> dialog.getView().findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE);
        assertEquals("The email or password you entered is incorrect.", ((TextView) dialog.getView().findViewById(R.id.errorMessage)).getText().toString());
        // Off is stored only once the password is confirmed (unset reads as on).
        assertTrue(prefs(main).getBoolean(key, true));
        // Keeps the settings screen's listener and wraps it. The callbacks still reach the
        // settings screen while the wrapper counts failures.
        AuthenticateListener settings = dialog.listener;
        int[] failures = {0};
        dialog.setListener(new AuthenticateListener() {
            public void authenticationSuccess() {
                settings.authenticationSuccess();
            }

            public void authenticationFailed() {
                failures[0]++;
                settings.authenticationFailed();
            }
        });
        dialog.getView().findViewById(R.id.cancel).performClick();
        Host.until("the dialog closed", () -> !dialog.isAdded());
        // One cancel must report exactly one failure, so a doubled report would show here as 2.
        assertEquals("failures reported for one cancel", 1, failures[0]);
        // After the cancel the box stays checked, and the stored value reads true even with a
        // false default.
        assertTrue(lock.isChecked());
        assertTrue(prefs(main).getBoolean(key, false));

        tap(list, LOCK);
        ConfirmPasswordDialog again = Host.fragment(main, ConfirmPasswordDialog.class);
        ((TextView) again.getView().findViewById(R.id.password)).setText("secret1");
        // The correct password closes the dialog. Only then is off stored, which the true default
        // below checks.
        again.getView().findViewById(R.id.confirm).performClick();
        Host.until("the dialog closed", () -> !again.isAdded());
        assertFalse(lock.isChecked());
        assertFalse(prefs(main).getBoolean(key, true));

        // Turning it on needs no password.
        tap(list, LOCK);
        assertTrue(prefs(main).getBoolean(key, false));
    }

    private static void tap(ListView list, int row) {
        // Passes a newly made view for the row, with its position and id, in the same form a real
        // click would. This view is not the one on screen.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // The always-true condition is passed only so Host.until, labelled as the tap being
        // handled, runs once before the caller reads results.
        Host.until("the tap handled", () -> true);
    }

    private static String texts(View view) {
        // Walks depth first: a TextView's non-empty text comes before its children, each ending in
        // a newline. Unlike StoreTest.texts, hidden views are included.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static SharedPreferences prefs(MainActivity main) {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }
}
