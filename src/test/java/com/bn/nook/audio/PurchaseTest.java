/*
 * Drives purchases against the local server. Each test signs in a fresh account and taps a book's
 * Buy or Free button in the store or on its details screen. It then walks the dialogs that follow:
 * the card form when no card is on file, the confirmation with its password, then a promo or
 * failure dialog. Ownership is checked by querying AudioEngineProvider for the content id.
 * Billing.setPaid decides whether billing answers paid and is put back to unpaid in a finally
 * block. The last test calls NookPurchaser.onError directly with an HTML error body.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.model.PurchaseResponse;
import com.google.gson.Gson;
import com.norleno.audioengine.AudioEngineProvider;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

import standin.Billing;

/** Buying from the store's rows and a book's details (ConfirmPurchaseDialog, NookPurchaser, PurchaseFailedDialog). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void aFreePromoBookIsAddedToTheLibrary() throws Exception {
        String email = Host.newAccount("secret1");
        MainActivity main = Host.signIn(email, "secret1");
        // 10008 is free under the launch promotion, and this new account has no card yet.
        tapBuy(main, "10008");
        // No card yet: the card form comes first, and the purchase goes on once it is saved.
        saveCard(Host.fragment(main, AddCardDialog.class));
        ConfirmPurchaseDialog confirm = Host.fragment(main, ConfirmPurchaseDialog.class);
        // The summary counts the free picks: "one of your 2" on the first and "final" on the
        // second.
        assertEquals("Please enter your NOOK account password to select 'The Quiet Witness' by Daniel Okafor as one of your 2 free launch audiobooks.",
                text(confirm.getView(), R.id.summary));
        type(confirm.getView(), R.id.password, "secret1");
        confirm.getView().findViewById(R.id.confirm).performClick();
        Host.until("the book in the library", () -> owned(main, "10008"));
        // After a promo pick, a dialog tells how many free picks remain. Confirming it returns to
        // the store for the next pick.
        ConfirmActionDialog promo = Host.fragment(main, ConfirmActionDialog.class);
        assertEquals("You can still select 1 more free audiobook from the free launch promotion!", text(promo.getView(), R.id.summary));
        promo.getView().findViewById(R.id.confirm).performClick();

        // The promo counts down: the second free pick is the last one.
        tapBuy(main, "10007");
        ConfirmPurchaseDialog last = Host.fragment(main, ConfirmPurchaseDialog.class);
        assertEquals("Please enter your NOOK account password to select 'Orbit of Glass' by Henry Vail, Ada Quinn as your final free launch audiobook.",
                text(last.getView(), R.id.summary));
        type(last.getView(), R.id.password, "secret1");
        last.getView().findViewById(R.id.confirm).performClick();
        Host.until("the book in the library", () -> owned(main, "10007"));
        ConfirmActionDialog done = Host.fragment(main, ConfirmActionDialog.class);
        assertEquals("Thanks again for downloading NOOK Audiobooks, we hope you enjoy your two free titles. Happy listening!", text(done.getView(), R.id.summary));
    }

    @Test
    public void aPaidBookFailsUnpaidAndIsBoughtOnlyWhenPaid() throws Exception {
        String email = Host.newAccount("secret1");
        // cardOnFile saves a card before sign-in, so the confirmation quotes its last four digits.
        AccountTest.cardOnFile(email, "secret1");
        MainActivity main = Host.signIn(email, "secret1");
        tapBuy(main, "10005");
        ConfirmPurchaseDialog confirm = Host.fragment(main, ConfirmPurchaseDialog.class);
        assertEquals("Please enter your NOOK account password to confirm your purchase of 'Salt and Ember' for $2.99 with card ending in 4242",
                text(confirm.getView(), R.id.summary));

        type(confirm.getView(), R.id.password, "wrong12");
        // A wrong password keeps the dialog open with an inline message, and the confirm button
        // stays visible for another try.
        confirm.getView().findViewById(R.id.confirm).performClick();
        Host.until("the message", () -> confirm.getView().findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE);
        assertEquals("Incorrect password, please re-enter.", text(confirm.getView(), R.id.errorMessage));
        assertEquals(View.VISIBLE, confirm.getView().findViewById(R.id.confirm).getVisibility());

        // The right password, and "do not ask again": the billing stand-in answers unpaid.
        type(confirm.getView(), R.id.password, "secret1");
        ((CheckBox) confirm.getView().findViewById(R.id.doNotAskAgain)).setChecked(true);
        // With the right password the confirmation closes and the failure dialog replaces it. Its
        // cancel leads to the card form, and cancelling that leaves the book unowned.
        confirm.getView().findViewById(R.id.confirm).performClick();
        PurchaseFailedDialog failed = Host.fragment(main, PurchaseFailedDialog.class);
        assertFalse(confirm.isAdded());
        failed.getView().findViewById(R.id.purchase_failed_Dialog_cancelButton).performClick();
        AddCardDialog card = Host.fragment(main, AddCardDialog.class);
        card.getView().findViewById(R.id.card_cancel).performClick();
        Host.until("the card form closed", () -> !card.isAdded() && !failed.isAdded());
        assertFalse(owned(main, "10005"));

        // The paid setting is shared by all tests, so finally resets it even when an assertion
        // fails.
        Billing.setPaid(true);
        try {
            tapBuy(main, "10005");
            ConfirmPurchaseDialog again = Host.fragment(main, ConfirmPurchaseDialog.class);
            // This is a new dialog instance, and because "do not ask again" was checked, it asks
            // for no password.
            assertNotSame(confirm, again);
            assertEquals(View.GONE, again.getView().findViewById(R.id.password).getVisibility());
            assertEquals("Please confirm your purchase of 'Salt and Ember' for $2.99 with card ending in 4242", text(again.getView(), R.id.summary));
            again.getView().findViewById(R.id.confirm).performClick();
            Host.until("the book in the library", () -> owned(main, "10005"));
        } finally {
            Billing.setPaid(false);
        }
    }

    @Test
    public void aCardSavedOnABooksDetailsGoesOnToTheConfirmation() throws Exception {
        StoreFragment store = StoreTest.signInToStore();
        // Row 5, cell 0 of the store opens the details of book 10007, whose action button reads
        // Free for a new account.
        StoreTest.cell(StoreTest.row(store.listView, 5), 0).findViewById(R.id.list_item_cover).performClick();
        DetailsActivity screen = Host.next(DetailsActivity.class);
        DetailsFragment details = (DetailsFragment) screen.getSupportFragmentManager().findFragmentByTag("DETAILSFRAGMENT");
        Host.until("Free", () -> "Free".equals(details.actionButton.getText().toString()));
        details.actionButton.performClick();
        // The card form and the confirmation share the details screen's back stack.
        saveCard(Host.fragment(screen, AddCardDialog.class));
        // The dialogs are looked up on the details screen, not on the main activity.
        ConfirmPurchaseDialog confirm = Host.fragment(screen, ConfirmPurchaseDialog.class);
        assertEquals("Please enter your NOOK account password to select 'Orbit of Glass' by Henry Vail, Ada Quinn as one of your 2 free launch audiobooks.",
                text(confirm.getView(), R.id.summary));
        type(confirm.getView(), R.id.password, "secret1");
        confirm.getView().findViewById(R.id.confirm).performClick();
        Host.until("the book in the library", () -> owned(screen, "10007"));
    }

    @Test
    public void aFailureWhoseBodyIsNoErrorStillReachesTheListener() throws Exception {
        // Launches the app only so the application and server exist; no purchase screen is opened.
        Host.launch();
        // A one-slot array lets the anonymous listener hand its message back to the test.
        String[] failed = new String[1];
        NookPurchaser purchaser = new NookPurchaser(RuntimeEnvironment.getApplication(), new PurchaseListener() {
            public void purchaseStarted(String contentId, String title) {
            }

            public void purchaseSuccess(String contentId, String title, String promoType) {
            }

            public void purchaseFailed(String contentId, String message) {
                failed[0] = contentId + ": " + message;
            }
        }, 2.99f, "4242", "10005", "Salt and Ember");
        String url = Host.server().getBaseUrl() + "/v2/purchase";
        // Builds a 502 whose body is HTML rather than a JSON PurchaseResponse. The listener must
        // still receive the content id with the status and reason, "502 Bad Gateway".
        purchaser.onError(RetrofitError.httpError(url, new Response(url, 502, "Bad Gateway", new ArrayList<Header>(),
                new TypedString("<html>Bad Gateway</html>")), new GsonConverter(new Gson()), PurchaseResponse.class));
        assertEquals("10005: 502 Bad Gateway", failed[0]);
    }

    private static boolean owned(Activity activity, String id) {
        // Rows matching the content id mean the book is owned. Try-with-resources skips close on a
        // null cursor, and null counts as not owned.
        try (Cursor c = activity.getContentResolver().query(AudioEngineProvider.CONTENT_URI, null, "contentId = ?", new String[] {id}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    /** Scrolls the store to the row that holds the book's Buy or Free button and taps it. */
    private static void tapBuy(MainActivity main, String id) {
        // A ListView only has child views for rows on screen. Each position is therefore selected
        // and the list measured and laid out at its current size before its children are searched.
        ListView list = (ListView) main.findViewById(android.R.id.list);
        View[] found = new View[1];
        Host.until("the buy button of " + id, () -> {
            // found persists across polls, so the loop stops at the first match and later polls
            // return at once.
            for (int i = 0; i < list.getCount() && found[0] == null; i++) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                found[0] = buyButton(list, id);
            }
            return found[0] != null;
        });
        found[0].performClick();
    }

    private static View buyButton(View view, String id) {
        // A buy button carries "buy" under action_tag and the book's id under contentId_tag. The
        // search is depth-first through every child.
        if ("buy".equals(view.getTag(R.id.action_tag)) && id.equals(view.getTag(R.id.contentId_tag))) {
            return view;
        }
        // The instanceof test in the loop condition keeps a plain view to the tag check alone.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = buyButton(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void saveCard(AddCardDialog card) {
        // Fills every card field before save, so the flow that opened the form can go on to the
        // confirmation.
        type(card.getView(), R.id.card_name, "Ann Reader");
        type(card.getView(), R.id.card_number, "4242424242424242");
        type(card.getView(), R.id.card_exp_month, "12");
        type(card.getView(), R.id.card_exp_year, "2031");
        type(card.getView(), R.id.card_cvc, "123");
        card.getView().findViewById(R.id.card_save).performClick();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
