/*
 * Robolectric tests that drive the real screens against the test backend through Host: each
 * creates an account, may save a card straight on the backend with cardOnFile, signs in and opens
 * section 2 of the drawer. Each test checks three places that must agree: the text on screen, the
 * card JSON under the CARD preference, and the backend's own answer from cardStatus. Waits go
 * through Host.until with a description and a condition, so replies that arrive asynchronously are
 * waited for rather than assumed.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.norleno.audioengine.AudioEngineProvider;
import com.norleno.audioengine.util.StorageUtils;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card (add, show, edit, delete) and the account and sign out, from the drawer's Account section. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Preference key of the saved card's JSON; tests look in it for the last4 field, and expect
     * null once the card is deleted.
     */
    private static final String CARD = "com.bn.nook.audioCARD";

    @After
    public void end() throws Exception {
        // Runs after every test, whether it passed or failed.
        Host.end();
    }

    @Test
    public void aCardAddedInTheAccountIsSavedAndShown() throws Exception {
        String email = Host.newAccount("secret1");
        MainActivity main = Host.signIn(email, "secret1");
        Host.section(main, 2);
        // The account section shows the signed-in email before any card exists.
        assertTrue(Host.shows(main).contains(email));
        main.findViewById(R.id.addDeleteCard).performClick();
        AddCardDialog dialog = Host.fragment(main, AddCardDialog.class);
        fill(dialog, "4242424242424242", "12", "2031", "123");
        dialog.getView().findViewById(R.id.card_save).performClick();
        Host.until("the card shown", () -> Host.shows(main).contains("Visa - 4242"));
        String shown = Host.shows(main);
        // The card is shown as holder name, brand with last four digits, and expiry as month/year.
        assertTrue(shown, shown.contains("Ann Reader\nVisa - 4242\n12/2031\n") && shown.contains("Delete Card"));
        // 200 shows the backend stored the card as well, not only the app.
        assertEquals(200, cardStatus(main));
    }

    @Test
    public void editRefusesAnInvalidCardAndReplacesWithAValidOne() throws Exception {
        String email = Host.newAccount("secret1");
        cardOnFile(email, "secret1");
        MainActivity main = Host.signIn(email, "secret1");
        Host.section(main, 2);
        Host.until("the card shown", () -> Host.shows(main).contains("Visa - 4242"));
        main.findViewById(R.id.editCard).performClick();
        AddCardDialog dialog = Host.fragment(main, AddCardDialog.class);
        // Differs from the valid test number only in its last digit; the test expects the form to
        // refuse it.
        fill(dialog, "4242424242424241", "12", "2031", "123");
        dialog.getView().findViewById(R.id.card_save).performClick();
        Host.until("the message", () -> dialog.getView().findViewById(R.id.card_error).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.card_invalid), text(dialog.getView(), R.id.card_error));
        // After a refusal the dialog stays open so the details can be corrected.
        assertTrue(dialog.isAdded());
        // The month is given without a leading zero, and the expected display 3/2032 keeps it that
        // way.
        fill(dialog, "5555555555554444", "3", "2032", "321");
        dialog.getView().findViewById(R.id.card_save).performClick();
        Host.until("the new card shown", () -> Host.shows(main).contains("MasterCard - 4444\n3/2032"));
        // The saved JSON now carries the replacement card's last four digits.
        assertTrue(prefs(main).getString(CARD, "").contains("\"last4\":\"4444\""));
    }

    @Test
    public void deletingTheCardAsksFirst() throws Exception {
        String email = Host.newAccount("secret1");
        cardOnFile(email, "secret1");
        MainActivity main = Host.signIn(email, "secret1");
        Host.section(main, 2);
        Host.until("the card shown", () -> Host.shows(main).contains("Visa - 4242"));

        main.findViewById(R.id.addDeleteCard).performClick();
        ConfirmActionDialog ask = Host.fragment(main, ConfirmActionDialog.class);
        // The question names the card by its last four digits before anything is deleted.
        assertEquals("Delete the card ending in 4242?", text(ask.getView(), R.id.summary));
        ask.getView().findViewById(R.id.cancel).performClick();
        Host.until("the question closed", () -> !ask.isAdded());
        assertTrue(Host.shows(main).contains("Visa - 4242"));
        // Cancelling leaves the card in place on the backend as well as on screen.
        assertEquals(200, cardStatus(main));

        main.findViewById(R.id.addDeleteCard).performClick();
        ConfirmActionDialog again = Host.fragment(main, ConfirmActionDialog.class);
        again.getView().findViewById(R.id.confirm).performClick();
        // The preference is waited on because it is cleared only once the delete has gone through.
        Host.until("the card removed", () -> prefs(main).getString(CARD, null) == null);
        String shown = Host.shows(main);
        assertTrue(shown, shown.contains("Add Card") && !shown.contains("4242"));
        // 404 shows the backend no longer has a card for this account.
        assertEquals(404, cardStatus(main));
    }

    @Test
    public void aCardDeletedJustBeforeLeavingTheAccountIsForgotten() throws Exception {
        String email = Host.newAccount("secret1");
        cardOnFile(email, "secret1");
        MainActivity main = Host.signIn(email, "secret1");
        Host.section(main, 2);
        Host.until("the card shown", () -> Host.shows(main).contains("Visa - 4242"));
        AccountFragment account = Host.fragment(main, AccountFragment.class);
        main.findViewById(R.id.addDeleteCard).performClick();
        ConfirmActionDialog ask = Host.fragment(main, ConfirmActionDialog.class);
        // The backend answers the delete only once the user has gone on to the settings.
        synchronized (Host.server()) {
            // Confirm and the move to section 4 both happen inside the block on the server object,
            // so the account screen is gone by the time the delete is answered.
            ask.getView().findViewById(R.id.confirm).performClick();
            Host.section(main, 4);
            Host.until("the account left", () -> !account.isAdded());
        }
        // Even with the asking fragment gone, the reply still clears the saved card, and the
        // backend agrees with 404.
        Host.until("the card forgotten", () -> prefs(main).getString(CARD, null) == null);
        assertEquals(404, cardStatus(main));
    }

    @Test
    @Config(shadows = {LibraryTest.RealTabHost.class, LibraryTest.RealTabSpec.class})
    public void signOutClearsTheSessionAndDownloadsAndReturnsToSignIn() throws Exception {
        String email = Host.newAccount("secret1");
        // Signs in directly on the backend for the lasso key, the session token the purchase call
        // below is sent with.
        String lasso = Host.call("/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\"}").get("lasso_key").getAsString();
        // Buys book 10006 at a sale price of 0 so the account owns it and can download it.
        Host.call("/v2/purchase", lasso, "{\"audioBookId\":\"10006\",\"salePrice\":0}");
        MainActivity main = Host.signIn(email, "secret1");
        NookAudio.audioEngine.getDownloadEngine().download("10006", null, prefs(main).getString("com.bn.nook.audio.ACCOUNT", null));
        // The status comes from the content row the engine keeps for 10006.
        Host.until("the download", () -> "DOWNLOADED".equals(status(main)));
        File audio = new StorageUtils().getAudioRootDirectory(main);
        assertTrue(files(audio) > 0);
        // Signing in adds this push tag; signing out must take it away again.
        assertTrue(PushManager.shared().preferences.getTags().contains("NookSignedIn"));

        Host.section(main, 2);
        main.findViewById(R.id.logout).performClick();
        Host.next(LoginActivity.class);
        assertTrue(main.isFinishing());
        // Sign-out empties all default shared preferences, not only the session keys.
        assertTrue(prefs(main).getAll().isEmpty());
        // null means the content row for 10006 has been removed, not merely reset.
        assertNull(status(main));
        // The files are removed in the background, so their deletion is waited for.
        Host.until("the files deleted", () -> files(audio) == 0);
        assertFalse(PushManager.shared().preferences.getTags().contains("NookSignedIn"));
        // A fresh launch with no session left must open the sign-in screen again.
        Activity start = Host.launch();
        assertTrue(Host.next() instanceof LoginActivity);
        start.finish();
    }

    private static void fill(AddCardDialog dialog, String number, String month, String year, String cvc) {
        // Every card is filled in with the same holder name, which the assertions on the shown
        // card rely on.
        View form = dialog.getView();
        ((TextView) form.findViewById(R.id.card_name)).setText("Ann Reader");
        ((TextView) form.findViewById(R.id.card_number)).setText(number);
        ((TextView) form.findViewById(R.id.card_exp_month)).setText(month);
        ((TextView) form.findViewById(R.id.card_exp_year)).setText(year);
        ((TextView) form.findViewById(R.id.card_cvc)).setText(cvc);
    }

    /** Test data: a Visa card ending in 4242 saved on the account, as a card form would. */
    static void cardOnFile(String email, String password) throws Exception {
        // The email and password are put into the JSON text as they are, so they must not contain
        // quotes or backslashes.
        String lasso = Host.call("/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").get("lasso_key").getAsString();
        // System.nanoTime makes the token id different on each call.
        Host.call("/v2/customer/" + email + "/card", lasso, "{\"id\":\"tok_" + System.nanoTime() + "\",\"card\":{\"number\":\"4242424242424242\","
                + "\"cvc\":\"123\",\"name\":\"Ann Reader\",\"type\":\"Visa\",\"expMonth\":12,\"expYear\":2031}}");
    }

    /** The backend's answer to a look-up of the signed-in account's card: 200, or 404 with none. */
    private static int cardStatus(Activity app) throws Exception {
        // The email and lasso key are read from the app's own preferences, so this asks as the
        // signed-in account.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().getBaseUrl() + "/v2/customer/"
                + prefs(app).getString("com.bn.nook.audio.EMAIL", null) + "/card").openConnection();
        c.setRequestProperty("LASSO-KEY", prefs(app).getString("com.bn.nook.audio.LASSO_KEY", null));
        // getResponseCode sends the request and returns the status without reading the body.
        return c.getResponseCode();
    }

    private static String status(Activity app) {
        try (Cursor c = app.getContentResolver().query(AudioEngineProvider.CONTENT_URI, null, "contentId = ?", new String[] {"10006"}, null)) {
            // Returns the downloadStatus of the first matching row, or null when there is none.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("downloadStatus")) : null;
        }
    }

    private static int files(File dir) {
        // listFiles gives null when the directory is missing, which counts as 0 files.
        File[] list = dir.listFiles();
        int n = 0;
        for (File f : list == null ? new File[0] : list) {
            // Directories are not counted themselves: a folder with two files and a subfolder
            // holding one file counts 3.
            n += f.isDirectory() ? files(f) : 1;
        }
        return n;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs(Activity app) {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
