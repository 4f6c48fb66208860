/*
 * Drives the store section of a newly signed-in account and reads back what its rows, grid cells,
 * detail screen and media players show. row scrolls with setSelection and waits until the row is
 * laid out, and cell picks a book out of a category row's grid. texts flattens visible text one
 * item per line, so whole rows compare as strings. sample registers a sample URL with
 * ShadowMediaPlayer so it can be prepared, and playing checks both the playing state and the data
 * source. pull fakes a pull-to-refresh gesture.
 */
package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.model.Category;
import com.google.gson.Gson;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.util.ContentUtils;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Store home, book details and samples, driven from the store screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void storeShowsDailyFindPromoAndCategoryRowsAndPagesToTheLastCategory() throws Exception {
        StoreFragment store = signInToStore();
        ListView list = store.listView;
        // Row 0 is the daily find, row 1 the all-categories link, row 2 the promo, and rows 3
        // onward are categories.
        assertEquals("Salt and Ember\nMara Ellison\nBuy $2.99\n", texts(row(list, 0)));
        assertEquals("All Categories\n", texts(row(list, 1)));
        assertEquals("Two audiobooks on us\nPick any two titles from this list for free.\n", texts(row(list, 2)));
        View mystery = row(list, 3);
        assertEquals("Mystery & Suspense\nThe Lantern Keeper\nMara Ellison\nBuy $14.99\nCold Signal\nJonas Reed\nBuy $9.99\n"
                + "Salt and Ember\nMara Ellison\nBuy $2.99\n", texts(mystery));
        // The third cell's cover holding a drawable shows that covers load into grid cells.
        assertNotNull(((ImageView) cell(mystery, 2).findViewById(R.id.list_item_cover)).getDrawable());

        // Page 1 is full (5 categories), so showing its last row asks for page 2.
        assertEquals("Science Fiction", texts(row(list, 5)).split("\n")[0]);
        // Page 2 adds one category, taking the adapter from 6 rows to 7, and the footer hides once
        // it arrives.
        Host.until("page 2", () -> store.getListAdapter().getCount() == 7 && store.footer.getVisibility() == View.GONE);
        assertTrue(texts(row(list, 6)).startsWith("New Releases\nThe Quiet Witness\n"));

        row(list, 2).findViewById(R.id.promoImage).performClick();
        Intent promo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The promo image opens a category screen, and the started intent carries the promo's id
        // and type.
        assertEquals("free-launch", promo.getStringExtra(CategoryFragment.EXTRA_CATEGORY_ID));
        assertEquals("FREELAUNCHPROMO", promo.getStringExtra(CategoryFragment.EXTRA_CATEGORY_TYPE));

        // A category sent with no type and no books draws as a plain row, on a recycled row, with no grid left.
        StoreAdapter adapter = (StoreAdapter) store.getListAdapter();
        // Gson builds a Category holding only an id and a name, which becomes position 7 in the
        // adapter.
        adapter.addCategory(new Gson().fromJson("{\"id\":\"picks\",\"name\":\"Staff Picks\"}", Category.class));
        adapter.notifyDataSetChanged();
        // Row 3's view, a category row with a grid, is passed as convertView for position 7. texts
        // skips hidden views, so only the name is left if the plain row hides that grid.
        assertEquals("Staff Picks\n", texts(adapter.getView(7, adapter.getView(3, null, list), list)));
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        StoreFragment store = signInToStore();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(store.getActivity());
        // The real lasso key is saved and replaced with "expired" so the page 2 request fails. It
        // is put back later.
        String lasso = prefs.getString("com.bn.nook.audio.LASSO_KEY", null);
        prefs.edit().putString("com.bn.nook.audio.LASSO_KEY", "expired").commit();
        row(store.listView, 5);
        Host.until("the failed page", () -> store.emptyText.length() > 0);
        // The failed page leaves page 1's six rows and fills emptyText.
        assertEquals(6, store.getListAdapter().getCount());

        prefs.edit().putString("com.bn.nook.audio.LASSO_KEY", lasso).commit();
        // Going to the top and back to row 5 shows the last row again. That asks for page 2 again,
        // now with a working key.
        row(store.listView, 0);
        row(store.listView, 5);
        Host.until("page 2", () -> store.getListAdapter().getCount() == 7);
    }

    @Test
    public void aBookWhoseDownloadIsRequestedShowsTheSpinnerInTheStoreAndItsCategory() throws Exception {
        String email = Host.newAccount("secret1");
        StoreFragment store = Host.fragment(Host.signIn(email, "secret1"), StoreFragment.class);
        // Buys 10005 outside the app, then loads the account's content straight into the engine.
        // The wait ends when ContentUtils finds the book, and an AudioEngineException counts as
        // not there yet.
        LibraryTest.buyPaid(email, "secret1", "10005", "2.99");
        NookAudio.audioEngine.getContentEngine().loadContent(store.accountId, null, null);
        Host.until("the book in the engine", () -> {
            try {
                return new ContentUtils().getContent("10005", false) != null;
            } catch (AudioEngineException e) {
                return false;
            }
        });
        ContentValues requested = new ContentValues();
        requested.put("downloadStatus", "DOWNLOAD_REQUESTED");
        // Marks the book as requested in the engine's content. The pull refresh then redraws the
        // store rows from that state.
        new ContentUtils().updateContent("10005", requested);
        pull(store);
        // Salt and Ember is both the daily find and Mystery's third book. Both places must show
        // the spinner with the buy button hidden.
        Host.until("the daily find's spinner", () -> ((StoreDailyFindViewHolder) row(store.listView, 0).getTag()).spinner.isShown());
        assertEquals(View.GONE, ((StoreDailyFindViewHolder) row(store.listView, 0).getTag()).actionButton.getVisibility());
        requested(cell(row(store.listView, 3), 2));

        row(store.listView, 3).findViewById(R.id.store_category_name).performClick();
        CategoryActivity mystery = Host.next(CategoryActivity.class);
        // The category screen is ready once its adapter holds 4 books. The same book sits in cell
        // 2 of that screen's first row.
        Host.until("its books", () -> mystery.category.adapter.getContent().size() == 4);
        requested(cell(row(mystery.category.listView, 0), 2));
    }

    private static void requested(View cell) {
        assertEquals("Salt and Ember", ((TextView) cell.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.list_item_spinner).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.action_button_1).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheStoreAndAFailedLoadSaysSo() throws Exception {
        StoreFragment store = signInToStore();
        // Before any purchase, row 4's third cell shows its title as Free.
        assertEquals("Letters from the Ridge\nClara Benning\nFree\n", texts(cell(row(store.listView, 4), 2)));

        // The account's two free promo titles are taken elsewhere, so promo prices end on the server.
        String lasso = PreferenceManager.getDefaultSharedPreferences(store.getActivity()).getString("com.bn.nook.audio.LASSO_KEY", null);
        // A reply with no code field means the purchase went through. After both purchases, the
        // title is priced at 12.99.
        for (String id : new String[] {"10007", "10008"}) {
            assertFalse(Host.call("/v2/purchase", lasso, "{\"audioBookId\":\"" + id + "\",\"salePrice\":0}").has("code"));
        }
        pull(store);
        // Waits on the adapter's data, a salePrice above 0, before reading the redrawn cell.
        Host.until("the new prices", () -> ((StoreAdapter) store.getListAdapter()).getItem(4).content.get(2).salePrice > 0);
        assertEquals("Letters from the Ridge\nClara Benning\nBuy $12.99\n", texts(cell(row(store.listView, 4), 2)));

        PreferenceManager.getDefaultSharedPreferences(store.getActivity()).edit()
                .putString("com.bn.nook.audio.LASSO_KEY", "expired").commit();
        // With the key expired, the refresh fails and the store shows the download error in its
        // empty layout.
        pull(store);
        Host.until("the error", () -> store.emptyText.length() > 0);
        assertEquals(store.getString(R.string.news_download_error), store.emptyText.getText().toString());
        assertEquals(View.VISIBLE, store.emptyLayout.getVisibility());
    }

    @Test
    public void aRowsSamplePlaysSwitchesAndStopsAndOfflineFails() throws Exception {
        StoreFragment store = signInToStore();
        View mystery = row(store.listView, 3);
        View first = cell(mystery, 0).findViewById(R.id.sample_button_1);
        View second = cell(mystery, 1).findViewById(R.id.sample_button_1);
        // Both URLs are registered with the player shadow before any tap.
        String firstUrl = sample("10001"), secondUrl = sample("10002");

        first.performClick();
        Host.until("the first sample", () -> playing(StoreFragment.mMediaPlayer, firstUrl));
        // Tapping the second sample while the first plays switches the shared static player to the
        // second URL. The first button goes back to the play look.
        second.performClick();
        Host.until("the second sample", () -> playing(StoreFragment.mMediaPlayer, secondUrl));
        assertEquals(R.drawable.selector_sample_play, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.selector_sample_pause, shadowOf(second.getBackground()).getCreatedFromResId());
        // A tap on the sample that is playing stops it and sets sampleContentId to empty.
        second.performClick();
        Host.until("the sample to stop", () -> !StoreFragment.mMediaPlayer.isPlaying());
        assertEquals("", store.sampleContentId);

        View third = cell(mystery, 2).findViewById(R.id.sample_button_1);
        // An IOException is registered for the third book's URL, which sample was not called for,
        // so preparing it fails. The failure shows a "Playback Failed." toast and resets both the
        // button and sampleContentId.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.server().getBaseUrl() + "/audio/samples/10005.wav"), new IOException("unreachable"));
        third.performClick();
        Host.until("the unreachable sample", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback Failed."));
        assertEquals("", store.sampleContentId);
        assertEquals(R.drawable.selector_sample_play, shadowOf(third.getBackground()).getCreatedFromResId());
        // Toasts are cleared so the next wait sees only the offline failure's toast.
        ShadowToast.reset();

        ConnectivityManager cm = (ConnectivityManager) store.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and the first sample then fails the
        // same way.
        shadowOf(cm).setActiveNetworkInfo(null);
        first.performClick();
        Host.until("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback Failed."));
        assertEquals("", store.sampleContentId);
    }

    @Test
    public void detailsShowTheBookAndItsSamplePlaysAndStops() throws Exception {
        StoreFragment store = signInToStore();
        cell(row(store.listView, 3), 0).findViewById(R.id.list_item_cover).performClick();
        DetailsActivity details = Host.next(DetailsActivity.class);
        // The cover tap opens details with the book's id as an intent extra.
        assertEquals("10001", details.getIntent().getStringExtra(DetailsFragment.EXTRA_CONTENT_ID));
        DetailsFragment book = (DetailsFragment) details.getSupportFragmentManager().findFragmentByTag("DETAILSFRAGMENT");
        // The book counts as loaded once its sample button shows and the title is filled in.
        Host.until("the book", () -> book.secondaryButton.getVisibility() == View.VISIBLE && book.title.length() > 0);
        assertEquals("The Lantern Keeper\nMARA ELLISON\nBuy $14.99\nSample\n"
                + "A lighthouse keeper finds a ledger that should have burned with the old customs house.\n"
                + "Mystery\nTom Abernathy\nGreyfield Audio\n.2MB\n0:00:12\n", texts(book.getView()));
        // The wait ends only when the cover is a bitmap 60 pixels wide.
        Host.until("the server's cover", () -> book.fullCover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) book.fullCover.getDrawable()).getBitmap().getWidth() == 60);

        // The description opens to its full height and closes again.
        book.collapseButton.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, book.description.getLayoutParams().height);
        book.collapseButton.performClick();
        // The collapsed height is 100 dp, so at a density of 2.0 the assert expects 200 pixels.
        assertEquals((int) (100 * book.getResources().getDisplayMetrics().density), book.description.getLayoutParams().height);

        String url = sample("10001");
        // A Stop tapped at once stops the sample still being prepared.
        book.secondaryButton.performClick();
        book.secondaryButton.performClick();
        Host.until("the quick stop", () -> DetailsFragment.mMediaPlayer != null
                && shadowOf(DetailsFragment.mMediaPlayer).getState() == ShadowMediaPlayer.State.STOPPED);
        // A third tap starts the sample again, and it plays from the registered URL.
        book.secondaryButton.performClick();
        Host.until("the sample", () -> playing(DetailsFragment.mMediaPlayer, url));
        assertEquals("Stop", book.secondaryButton.getText().toString());
        book.secondaryButton.performClick();
        Host.until("the sample to stop", () -> !DetailsFragment.mMediaPlayer.isPlaying());
        assertEquals("Sample", book.secondaryButton.getText().toString());
    }

    /** Signs a new account in and returns the store, the section a new account opens on, once page 1 is shown. */
    static StoreFragment signInToStore() throws Exception {
        // Page 1 counts as shown once the adapter has more than 3 rows.
        MainActivity main = Host.signIn(Host.newAccount("secret1"), "secret1");
        StoreFragment store = Host.fragment(main, StoreFragment.class);
        Host.until("the store", () -> store.getListAdapter() != null && store.getListAdapter().getCount() > 3);
        return store;
    }

    /** Scrolls the list to a row, as a user's swipe does, and returns its view. */
    static View row(ListView list, int position) {
        // setSelection only asks for a scroll. The wait lasts until layout is done and the
        // position falls inside the visible range.
        list.setSelection(position);
        Host.until("row " + position, () -> !list.isLayoutRequested()
                && list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // Child indexes count from the first visible row. With row 3 first visible, position 5 is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static View cell(View row, int k) {
        // k counts the grid's cells from 0, left to right within the row.
        return ((ViewGroup) row.findViewById(R.id.store_category_grid)).getChildAt(k);
    }

    /** The visible texts of a view, one a line. */
    static String texts(View view) {
        // A view that is not visible adds nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String out = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** The stand-in's sample URL of a book, made playable for the host's MediaPlayer. */
    static String sample(String id) throws Exception {
        // The URL must match the app's request exactly, because the shadow looks media up by data
        // source. MediaInfo(2000, 0) gives a 2000 ms sample with no preparation delay.
        String url = Host.server().getBaseUrl() + "/audio/samples/" + id + ".wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return url;
    }

    static boolean playing(android.media.MediaPlayer player, String url) {
        // A player not made yet counts as not playing.
        return player != null && player.isPlaying() && DataSource.toDataSource(url).equals(shadowOf(player).getDataSource());
    }

    /** A pull down on the store list at its top, past the refresh trigger. */
    private static void pull(StoreFragment store) {
        row(store.listView, 0);
        View view = store.swiperefresh;
        // The pull covers 130 dp. At a density of 2.0 the last move reaches y = 10 + 260 = 270.
        float trigger = 130 * view.getResources().getDisplayMetrics().density;
        // The gesture is a down at (10, 10), a small move to y 40, then a move and an up at 10 +
        // trigger, with event times rising by 10 ms each step.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 10 + trigger, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 10 + trigger, 0));
    }
}
