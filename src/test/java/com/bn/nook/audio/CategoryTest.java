/*
 * Each test signs in to the store through StoreTest.signInToStore, opens a screen from a store row
 * or the search menu item, and compares what the list shows with the test backend's fixed
 * catalogue. Host.next picks up the activity a click started and Host.until waits for the
 * asynchronous loads, so the checks that follow run against loaded data. titles reads book titles
 * from the adapter and joins them with '|', while StoreTest.texts reads the text of the visible
 * row views.
 */
package com.bn.nook.audio;

import static com.bn.nook.audio.StoreTest.row;
import static com.bn.nook.audio.StoreTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.bn.nook.model.NookContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** All categories, a category and its sort orders, and search. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    @After
    public void end() throws Exception {
        // Runs after every test, whether it passed or failed.
        Host.end();
    }

    @Test
    public void allCategoriesLoadPageByPageAndARowOpensItsCategory() throws Exception {
        StoreFragment store = StoreTest.signInToStore();
        row(store.listView, 1).findViewById(R.id.catName).performClick();
        CategoryListActivity all = Host.next(CategoryListActivity.class);
        // Page 1 is full (5 categories), so page 2 is asked for; its single category ends paging.
        Host.until("both pages", () -> all.listView.getAdapter().getCount() == 6);
        String names = "";
        for (int i = 0; i < 6; i++) {
            // Row texts are joined with newlines in list order, so the expected string also checks
            // the order of the categories.
            names += texts(row(all.listView, i));
        }
        assertEquals("Daily Find\nFree Launch Promo\nMystery & Suspense\nClassics\nScience Fiction\nNew Releases\n", names);

        row(all.listView, 3).findViewById(R.id.catName).performClick();
        CategoryActivity classics = Host.next(CategoryActivity.class);
        // The category is passed on by its id, in lower case, while the action bar shows its
        // display name.
        assertEquals("classics", classics.getIntent().getStringExtra(CategoryFragment.EXTRA_CATEGORY_ID));
        assertEquals("Classics", classics.getSupportActionBar().getTitle().toString());
        Host.until("its books", () -> titles(classics).equals("A Garden in Winter|The Clockmaker's Moon|Letters from the Ridge|The Lantern Keeper|"));
    }

    @Test
    public void aCategoryListsItsBooksAndSortsByPriceAndTitle() throws Exception {
        StoreFragment store = StoreTest.signInToStore();
        row(store.listView, 3).findViewById(R.id.store_category_name).performClick();
        CategoryActivity mystery = Host.next(CategoryActivity.class);
        Host.until("its books", () -> titles(mystery).equals("The Lantern Keeper|Cold Signal|Salt and Ember|The Quiet Witness|"));
        // Prices are shown as "Buy $" with two decimals, and one book shows Free in place of a
        // price.
        assertEquals("The Lantern Keeper\nMara Ellison\nBuy $14.99\nCold Signal\nJonas Reed\nBuy $9.99\nSalt and Ember\nMara Ellison\n"
                + "Buy $2.99\nThe Quiet Witness\nDaniel Okafor\nFree\n", texts(mystery.category.listView));

        // orders[i] is the expected title order for sort position i; positions 0 and 2 give the
        // same order.
        String[] orders = {
            "The Lantern Keeper|Cold Signal|Salt and Ember|The Quiet Witness|",
            "The Quiet Witness|Salt and Ember|Cold Signal|The Lantern Keeper|",
            "The Lantern Keeper|Cold Signal|Salt and Ember|The Quiet Witness|",
            "Cold Signal|Salt and Ember|The Lantern Keeper|The Quiet Witness|",
            "The Quiet Witness|The Lantern Keeper|Salt and Ember|Cold Signal|",
        };
        // Going through 1 to 4 before 0 makes every pick a change of selection, so each one starts
        // a new load.
        for (int pick : new int[] {1, 2, 3, 4, 0}) {
            // A pick from the drop-down (Robolectric's one-argument setSelection also calls the listener itself).
            mystery.category.sortSpinner.setSelection(pick, false);
            // The selected item names the wait, so a timeout says which order failed.
            Host.until(mystery.category.sortSpinner.getSelectedItem() + " order", () -> titles(mystery).equals(orders[pick]));
        }

        // A row's sample plays, and a second tap stops it.
        String url = StoreTest.sample("10001");
        // The first cell of the first row holds book 10001, whose sample url was looked up above.
        View sample = StoreTest.cell(row(mystery.category.listView, 0), 0).findViewById(R.id.sample_button_1);
        sample.performClick();
        Host.until("the sample", () -> StoreTest.playing(CategoryFragment.mMediaPlayer, url));
        sample.performClick();
        Host.until("the sample to stop", () -> !CategoryFragment.mMediaPlayer.isPlaying());

        // Two sort picks in quick succession show the books once, in the last order picked.
        AdapterView.OnItemSelectedListener picks = mystery.category.sortSpinner.getOnItemSelectedListener();
        // Calling the listener directly twice starts two loads back to back; only the later pick
        // may decide what is shown.
        picks.onItemSelected(mystery.category.sortSpinner, null, 1, 1);
        picks.onItemSelected(mystery.category.sortSpinner, null, 3, 3);
        Host.until("the last order", () -> titles(mystery).equals(orders[3]));
        // The pause gives a late reply to the first pick time to arrive, so the check below would
        // catch it replacing the list.
        Thread.sleep(500);
        Host.until("no other reply", () -> true);
        assertEquals(orders[3], titles(mystery));

        // A category the server no longer has: its message is shown in place of the books.
        Intent gone = new Intent(mystery, CategoryActivity.class).putExtra(CategoryFragment.EXTRA_CATEGORY_ID, "gone")
                .putExtra(CategoryFragment.EXTRA_CATEGORY_NAME, "Gone");
        // Counts the sample threads before the screen opens, to compare with after it is
        // destroyed.
        long threads = mediaThreads();
        // "gone" is an id the backend does not have, so loading it gives the not-found reply.
        ActivityController<CategoryActivity> screen = Robolectric.buildActivity(CategoryActivity.class, gone).setup();
        CategoryActivity missing = screen.get();
        Host.until("the error", () -> missing.category.emptyText.getVisibility() == View.VISIBLE);
        assertEquals("That category could not be found.", missing.category.emptyText.getText().toString());
        // Closing the screen ends the thread its samples play on.
        screen.pause().stop().destroy();
        // Back to the earlier count means this screen's media thread has ended.
        Host.until("its media thread to end", () -> mediaThreads() == threads);
    }

    private static long mediaThreads() {
        // Counts live threads by their name, since that name is the only way to tell them apart.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MediaPlayer Thread")).count();
    }

    @Test
    public void searchShowsResultsInTheChosenOrderOrSaysNoneWereFound() throws Exception {
        StoreFragment store = StoreTest.signInToStore();
        shadowOf(store.getActivity()).clickMenuItem(R.id.action_search);
        CategoryActivity search = Host.next(CategoryActivity.class);
        // The search box is set up after the screen opens, so it is waited for before use.
        Host.until("the search box", () -> search.category.searchView != null);

        // The second argument submits the query, which starts the search.
        search.category.searchView.setQuery("mara", true);
        Host.until("the results", () -> titles(search).equals("The Lantern Keeper|Salt and Ember|"));
        assertEquals("The Lantern Keeper\nMara Ellison\nBuy $14.99\nSalt and Ember\nMara Ellison\nBuy $2.99\n",
                texts(search.category.listView));
        search.category.sortSpinner.setSelection(1, false);
        // The chosen sort also applies to search results: cheapest first puts the $2.99 book ahead
        // of the $14.99 one.
        Host.until("cheapest first", () -> titles(search).equals("Salt and Ember|The Lantern Keeper|"));

        search.category.searchView.setQuery("zzzz", true);
        Host.until("no results", () -> search.category.emptyText.getVisibility() == View.VISIBLE);
        assertEquals("Sorry, there were no results found for 'zzzz'.", search.category.emptyText.getText().toString());
        // The adapter is emptied as well, so no results from the earlier search remain behind the
        // message.
        assertEquals(0, search.category.adapter.getContent().size());
    }

    private static String titles(CategoryActivity activity) {
        String out = "";
        for (NookContent book : activity.category.adapter.getContent()) {
            // The '|' after every title, the last one included, is what the expected strings end
            // with.
            out += book.title + "|";
        }
        return out;
    }
}
