package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norleno.audioengine.AudioEngineProvider;
import com.norleno.audioengine.DownloadListener;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import standin.Billing;

/** The library's tabs and sort, downloading a book, and the download check at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LibraryTest.RealTabHost.class, LibraryTest.RealTabSpec.class})
public class LibraryTest {
    /** Android's own TabHost: Robolectric's ShadowTabHost keeps the tabs in a list and leaves the TabWidget empty. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // An empty shadow for TabSpec, listed in Config beside RealTabHost, so TabSpec runs Android's
    // own code as TabHost does.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void libraryListsTheOwnedBooksInTheCloudTabAndSortsThem() throws Exception {
        String email = Host.newAccount("secret1");
        // The books are bought before sign-in, so the cloud tab's first load already holds both.
        buyFree(email, "secret1", "10007", "10006");
        MainActivity main = Host.signIn(email, "secret1");
        LibraryFragment cloud = tab(main, 0);
        Host.until("both books", () -> row(cloud, "Orbit of Glass") != null && row(cloud, "Letters from the Ridge") != null);
        // An owned book that is not on the device offers Download on its row.
        assertEquals("Download", row(cloud, "Orbit of Glass").actionButton.getText().toString());

        // The second argument turns off animation. Spinner index 1 must give A-Z order and index 2
        // Z-A, which order checks on the screen text.
        cloud.sortSpinner.setSelection(1, false);
        Host.until("A-Z", () -> order(main, "Letters from the Ridge", "Orbit of Glass"));
        cloud.sortSpinner.setSelection(2, false);
        Host.until("Z-A", () -> order(main, "Orbit of Glass", "Letters from the Ridge"));

        // The device tab lists only downloaded books. With none downloaded it shows the empty text
        // and no title.
        LibraryFragment device = tab(main, 1);
        Host.until("the empty device tab", () -> shows(device.emptyLibrary, "You have no audiobooks on this device yet."));
        assertFalse(Host.shows(main).contains("Orbit of Glass"));
    }

    @Test
    public void aSampleThatCannotBeFoundOrPreparedIsReportedAndNotShownPlaying() throws Exception {
        String email = Host.newAccount("secret1");
        buyFree(email, "secret1", "10007", "10006");
        MainActivity main = Host.signIn(email, "secret1");
        LibraryFragment cloud = tab(main, 0);
        Host.until("both books", () -> row(cloud, "Orbit of Glass") != null && row(cloud, "Letters from the Ridge") != null);

        // The library no longer holds the book the row still shows.
        main.getContentResolver().delete(AudioEngineProvider.CONTENT_URI, "contentId = ?", new String[] {"10006"});
        // The delete leaves the grid row in place, so this tap hits a row whose book is gone. The
        // toast comes at once, and the button keeps its play drawable.
        TextView gone = row(cloud, "Letters from the Ridge").sampleButton;
        gone.performClick();
        assertEquals("Sample not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bn_btn_sample_play_normal, shadowOf(gone.getBackground()).getCreatedFromResId());

        // The sample stream cannot be reached.
        String url = new ContentUtils().getContent("10007", false).sampleUrl;
        // ShadowMediaPlayer throws this IOException when a player's data source is set to the
        // sample URL, so the sample cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        row(cloud, "Orbit of Glass").sampleButton.performClick();
        // The failure reaches the toast through the main looper, hence the wait. Afterwards
        // sampleContentId must be the empty string.
        Host.until("the failure", () -> ShadowToast.getTextOfLatestToast().startsWith("Playback Failed."));
        assertEquals("", cloud.sampleContentId);
    }

    @Test
    public void aDownloadedBookShowsPlayOnTheRowThatShowedItsRequestedDownload() throws Exception {
        String email = Host.newAccount("secret1");
        buyFree(email, "secret1", "10007");
        MainActivity main = Host.signIn(email, "secret1");
        LibraryFragment cloud = tab(main, 0);
        Host.until("the book", () -> row(cloud, "Orbit of Glass") != null);

        // The status is written straight into the provider with no download running, so the row
        // must follow the stored status alone.
        setStatus("10007", DownloadStatus.DOWNLOAD_REQUESTED);
        // While the download is requested, the row hides its action button and shows a spinner.
        Host.until("the spinner", () -> row(cloud, "Orbit of Glass").spinner.isShown() && !row(cloud, "Orbit of Glass").actionButton.isShown());
        setStatus("10007", DownloadStatus.DOWNLOADED);
        Host.until("Play", () -> shows(row(cloud, "Orbit of Glass").actionButton, "Play") && !row(cloud, "Orbit of Glass").spinner.isShown());
    }

    @Test
    public void downloadsABookOverTheMobileNetworkOnlyAfterTheWifiQuestion() throws Exception {
        String email = Host.newAccount("secret1");
        buyFree(email, "secret1", "10007");
        MainActivity main = Host.signIn(email, "secret1");
        LibraryFragment cloud = tab(main, 0);
        Host.until("the book", () -> row(cloud, "Orbit of Glass") != null);

        // There is no wifiOn call here, so only Robolectric's mobile network is up and the tap
        // asks the Wi-Fi question first.
        row(cloud, "Orbit of Glass").actionButton.performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Wi-Fi connection", shadowOf(question).getTitle().toString());
        // After the negative answer nothing is queued: the provider holds no status for the book
        // and the engine has no current download.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(null, status("10007"));
        assertTrue(NookAudio.audioEngine.getDownloadEngine().getCurrentDownloads().isEmpty());

        row(cloud, "Orbit of Glass").actionButton.performClick();
        // The positive answer starts the same download over the mobile network.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until("the download", () -> DownloadStatus.DOWNLOADED.name().equals(status("10007"))
                && "Play".equals(row(cloud, "Orbit of Glass").actionButton.getText().toString()));
        // Each of chapters 1 to 3 must be a file named 10007-1-<chapter>.mp3, longer than 1000
        // bytes, whose first four bytes are not the ASCII RIFF header.
        for (int chapter = 1; chapter <= 3; chapter++) {
            byte[] stored = Files.readAllBytes(new File(new StorageUtils().getContentDirectory(main, "10007"), "10007-1-" + chapter + ".mp3").toPath());
            assertTrue(stored.length > 1000);
            assertFalse("kept encrypted", new String(stored, 0, 4, StandardCharsets.US_ASCII).equals("RIFF"));
        }
        LibraryFragment device = tab(main, 1);
        Host.until("the device tab", () -> row(device, "Orbit of Glass") != null);
    }

    @Test
    public void atMostTwoDownloadsRunAtOnce() throws Exception {
        String email = Host.newAccount("secret1");
        buyFree(email, "secret1", "10007", "10006");
        buyPaid(email, "secret1", "10005", "2.99");
        // With Wi-Fi on, each tap starts its download without the question.
        wifiOn();
        MainActivity main = Host.signIn(email, "secret1");
        LibraryFragment cloud = tab(main, 0);
        Host.until("three books", () -> row(cloud, "Salt and Ember") != null && row(cloud, "Orbit of Glass") != null
                && row(cloud, "Letters from the Ridge") != null);

        row(cloud, "Orbit of Glass").actionButton.performClick();
        row(cloud, "Letters from the Ridge").actionButton.performClick();
        // This third tap comes while two downloads run. It is refused with an ErrorDialog in the
        // cloud tab's child fragment manager, and no status is written for 10005.
        row(cloud, "Salt and Ember").actionButton.performClick();
        Host.until("the limit", () -> cloud.getChildFragmentManager().findFragmentByTag("ErrorDialog") != null);
        ErrorDialog limit = (ErrorDialog) cloud.getChildFragmentManager().findFragmentByTag("ErrorDialog");
        assertTrue(limit.message.getText().toString().startsWith("The maximum number (2) of downloads has been reached."));
        assertEquals(null, status("10005"));

        Host.until("the two downloads", () -> DownloadStatus.DOWNLOADED.name().equals(status("10007"))
                && DownloadStatus.DOWNLOADED.name().equals(status("10006")));
        // Once both downloads are done the dialog is closed, and the same tap now starts the third
        // download.
        limit.dismiss();
        row(cloud, "Salt and Ember").actionButton.performClick();
        Host.until("the third download", () -> DownloadStatus.DOWNLOADED.name().equals(status("10005")));
    }

    @Test
    public void detailsShowTheProgressAndPauseResumeCancelAndDeleteTheDownload() throws Exception {
        String email = Host.newAccount("secret1");
        buyFree(email, "secret1", "10007");
        wifiOn();
        MainActivity main = Host.signIn(email, "secret1");
        LibraryFragment cloud = tab(main, 0);
        Host.until("the book", () -> row(cloud, "Orbit of Glass") != null);
        // Tapping the cover starts DetailsActivity; its fragment is then found by the tag
        // DETAILSFRAGMENT.
        row(cloud, "Orbit of Glass").cover.performClick();
        DetailsActivity screen = Host.next(DetailsActivity.class);
        DetailsFragment details = (DetailsFragment) screen.getSupportFragmentManager().findFragmentByTag("DETAILSFRAGMENT");
        Host.until("Download", () -> shows(details.actionButton, "Download"));

        // The listener is registered before the download starts, so it hears chapter 1 complete
        // and taps Pause then.
        afterFirstChapter(details.pauseResumeButton);
        details.actionButton.performClick();
        Host.until("the pause", () -> DownloadStatus.PAUSED.name().equals(status("10007")) && shows(details.pauseResumeButton, "Resume Download"));
        // When paused after one chapter, progress is a whole percent strictly between 0 and 100,
        // and the label shows the same number. For example, a progress of 40 must read 40%.
        int part = details.progress.getProgress();
        assertTrue(part > 0 && part < 100);
        assertEquals(part + "%", details.percentage.getText().toString());
        // A CopyOnWriteArrayList, because the engine's callbacks may add to it from another thread
        // while the test reads it.
        List<Integer> started = new CopyOnWriteArrayList<Integer>();
        NookAudio.audioEngine.getDownloadEngine().register(new DownloadAdapter() {
            @Override
            public void downloadStarted(String id, Integer part, Integer chapter) {
                started.add(chapter);
            }
        });
        // The same button now reads Resume Download. The started list then shows that resuming
        // does not fetch chapter 1 again.
        details.pauseResumeButton.performClick();
        Host.until("the rest", () -> DownloadStatus.DOWNLOADED.name().equals(status("10007")) && shows(details.secondaryButton, "Delete"));
        assertEquals("Play", details.actionButton.getText().toString());
        assertFalse("the first chapter is not fetched again", started.contains(1));

        // Once the book is downloaded, the secondary button reads Delete. Deleting resets the
        // status and removes the book's directory.
        details.secondaryButton.performClick();
        Host.until("the delete", () -> shows(details.actionButton, "Download"));
        assertEquals(DownloadStatus.NOT_DOWNLOADED.name(), status("10007"));
        assertFalse(new StorageUtils().getContentDirectory(main, "10007").exists());

        // The listener from the pause step stays registered but has already tapped, so only this
        // new one fires, tapping the secondary button after chapter 1 of the new download.
        afterFirstChapter(details.secondaryButton);
        details.actionButton.performClick();
        Host.until("the cancel", () -> DownloadStatus.NOT_DOWNLOADED.name().equals(status("10007")) && shows(details.actionButton, "Download")
                && !new StorageUtils().getContentDirectory(main, "10007").exists());
    }

    @Test
    public void aNewIntentForASectionHandsItsExtrasToTheSection() throws Exception {
        MainActivity main = Host.signIn(Host.newAccount("secret1"), "secret1");
        // onNewIntent is called directly with navigation position 1 and a content id. The fragment
        // then placed in frameContainer must carry that id in its arguments.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_CURRENT_NAV_POSITION, 1)
                .putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID", "10007"));
        Host.until("the library", () -> main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof LibraryTabsFragment);
        assertEquals("10007", main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getArguments().getString("com.bn.nook.audio.EXTRA_CONTENT_ID"));
    }

    @Test
    public void turningTheMainScreenEndsTheThreadsOfTheLibraryAndPlayerItLeaves() throws Exception {
        MainActivity main = Host.signIn(Host.newAccount("secret1"), "secret1");
        Host.section(main, 1);
        // The threads are read by reflection before the activity is recreated: mediaThread from
        // the cloud tab, and prepThread from the platform fragment tagged PLAYERFRAGMENT.
        Thread sample = thread(tab(main, 0), "mediaThread");
        Thread player = thread(main.getFragmentManager().findFragmentByTag("PLAYERFRAGMENT"), "prepThread");
        // recreate destroys this activity and its fragments, so the threads they started must
        // stop.
        main.recreate();
        Host.until("the library's sample thread to end", () -> !sample.isAlive());
        Host.until("the player's content thread to end", () -> !player.isAlive());
    }

    @Test
    public void aShortOrMissingChapterFileIsResetWhenTheAppStartsAgain() throws Exception {
        MainActivity main = withDownloadedBook("10007", "Orbit of Glass");
        File book = new StorageUtils().getContentDirectory(main, "10007");
        File second = new File(book, "10007-1-2.mp3");
        // Chapter 2 is cut to its first 1000 bytes and chapter 3 is deleted, leaving chapter 1
        // whole.
        Files.write(second.toPath(), Arrays.copyOf(Files.readAllBytes(second.toPath()), 1000));
        assertTrue(new File(book, "10007-1-3.mp3").delete());

        // The app starts again, as in a new process: NookAudio makes its engine, which checks the downloads.
        ((NookAudio) main.getApplication()).onCreate();
        // The start-up check marks the book PAUSED. The chapter rows, sorted by chapterNumber,
        // must read DOWNLOADED for chapter 1 and NOT_DOWNLOADED for the short and the missing one.
        Host.until("the check", () -> DownloadStatus.PAUSED.name().equals(status("10007")));
        try (Cursor c = main.getContentResolver().query(AudioEngineProvider.CHAPTER_URI, null, "contentId = ?",
                new String[] {"10007"}, "chapterNumber")) {
            StringBuilder chapters = new StringBuilder();
            while (c.moveToNext()) {
                chapters.append(c.getString(c.getColumnIndex("downloadStatus"))).append(' ');
            }
            assertEquals("DOWNLOADED NOT_DOWNLOADED NOT_DOWNLOADED ", chapters.toString());
        }
    }

    /** Signs a new account in with the book bought and downloaded from the library over Wi-Fi; returns the main screen. */
    static MainActivity withDownloadedBook(String id, String title) throws Exception {
        String email = Host.newAccount("secret1");
        buyFree(email, "secret1", id);
        // Wi-Fi is turned on so the tap below downloads at once, with no question.
        wifiOn();
        MainActivity main = Host.signIn(email, "secret1");
        LibraryFragment cloud = tab(main, 0);
        Host.until("the book", () -> row(cloud, title) != null);
        row(cloud, title).actionButton.performClick();
        Host.until("the download", () -> DownloadStatus.DOWNLOADED.name().equals(status(id)) && shows(row(cloud, title).actionButton, "Play"));
        return main;
    }

    /** Taps the button (Pause Download, Cancel Download) once the book's first chapter is down. */
    private static void afterFirstChapter(View button) {
        // Each listener stays registered for the rest of the test, and chapter 1 can complete
        // again in a later download. tapped keeps each one to a single tap.
        NookAudio.audioEngine.getDownloadEngine().register(new DownloadAdapter() {
            boolean tapped;

            @Override
            public void downloadComplete(String id, Integer part, Integer chapter) {
                // Integer.valueOf(1).equals avoids unboxing chapter, so a null chapter just fails
                // the test here.
                if (Integer.valueOf(1).equals(chapter) && !tapped) {
                    tapped = true;
                    button.performClick();
                }
            }
        });
    }

    /** A download listener that hears nothing but what it overrides. */
    abstract static class DownloadAdapter implements DownloadListener {
        @Override public void downloadStarted(String id, Integer part, Integer chapter) { }
        @Override public void downloadStatus(String id, Long total, Long done) { }
        @Override public void downloadComplete(String id, Integer part, Integer chapter) { }
        @Override public void downloadPaused(String id) { }
        @Override public void downloadCancelled(String id) { }
        @Override public void downloadFailed(String id, Integer code, String message) { }
        @Override public void deleteCompleted(String id) { }
        @Override public void deleteFailed(String id, Integer code, String message) { }
    }

    static boolean shows(TextView view, String text) {
        // isShown also needs every ancestor visible, so a hidden view with the right text gives
        // false; the text must match exactly.
        return view.isShown() && view.getText().toString().equals(text);
    }

    /** The device joins a Wi-Fi network (Robolectric's device has only the mobile one). */
    static void wifiOn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is CONNECTED, of type Wi-Fi, with subtype 0, and both available and
        // connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Shows the library tab at index (0 cloud, 1 device) as a tap on it does, and returns its fragment. */
    static LibraryFragment tab(MainActivity main, int index) {
        // The cast needs the library tabs fragment in frameContainer, so the library section must
        // already be open.
        LibraryTabsFragment tabs = (LibraryTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        TabWidget widget = (TabWidget) tabs.getView().findViewById(android.R.id.tabs);
        // The tap goes through the TabWidget, which RealTabHost fills with real tab views.
        widget.getChildTabViewAt(index).performClick();
        String tag = index == 0 ? "cloud" : "device";
        // The switch runs on the main looper, so this waits until the tab's child fragment exists
        // and has its view.
        Host.until("the tab", () -> tabs.getChildFragmentManager().findFragmentByTag(tag) != null
                && tabs.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return (LibraryFragment) tabs.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The grid row that shows the title, or null. */
    static ContentViewHolder row(LibraryFragment library, String title) {
        // Only the grid's current children are checked, each carrying its ContentViewHolder as its
        // tag. A matching row that is not shown is skipped, so the result stays null until the row
        // is laid out and visible.
        for (int i = 0; i < library.gridView.getChildCount(); i++) {
            ContentViewHolder holder = (ContentViewHolder) library.gridView.getChildAt(i).getTag();
            if (holder.title.getText().toString().equals(title) && library.gridView.getChildAt(i).isShown()) {
                return holder;
            }
        }
        return null;
    }

    private static boolean order(MainActivity main, String first, String second) {
        String shown = Host.shows(main);
        // True when second appears in the screen text and first's index is below second's index.
        return shown.contains(second) && shown.indexOf(first) < shown.indexOf(second);
    }

    /** Writes the book's download status as the download engine does (test data). */
    private static void setStatus(String id, DownloadStatus status) {
        // Only the downloadStatus column of the book's row changes. If no row has the id, nothing
        // is updated.
        ContentValues values = new ContentValues();
        values.put("downloadStatus", status.name());
        RuntimeEnvironment.getApplication().getContentResolver().update(AudioEngineProvider.CONTENT_URI, values, "contentId = ?", new String[] {id});
    }

    /** The thread a screen keeps in the named field. */
    private static Thread thread(Object screen, String field) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (Thread) f.get(screen);
    }

    /** The book's download status as the app's content provider holds it. */
    static String status(String id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(AudioEngineProvider.CONTENT_URI, null, "contentId = ?", new String[] {id}, null)) {
            // Only the first matching row is read. The result is null when the provider has no row
            // for the id.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("downloadStatus")) : null;
        }
    }

    /** Buys free promo books over the REST API, as the store's Free button does (test data). */
    static void buyFree(String email, String password, String... ids) throws Exception {
        // Signs in at /v2/auth for a lasso_key, then sends that key with each purchase at sale
        // price 0.
        String lasso = call("/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").get("lasso_key").getAsString();
        for (String id : ids) {
            call("/v2/purchase", lasso, "{\"audioBookId\":\"" + id + "\",\"salePrice\":0}");
        }
    }

    /** Adds a card and buys a book at its price over the REST API, with the billing stand-in set to paid (test data). */
    static void buyPaid(String email, String password, String id, String price) throws Exception {
        String lasso = call("/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").get("lasso_key").getAsString();
        // A card is added under the account's email first. The purchase below then names its last
        // four digits.
        call("/v2/customer/" + email + "/card", lasso, "{\"id\":\"tok_" + System.nanoTime() + "\",\"card\":{\"number\":\"4242424242424242\",\"expMonth\":12,\"expYear\":2040}}");
        Billing.setPaid(true);
        try {
            call("/v2/purchase", lasso, "{\"audioBookId\":\"" + id + "\",\"salePrice\":" + price + ",\"last4\":\"4242\"}");
        } finally {
            Billing.setPaid(false);
        }
    }

    /** Host.call, failing on an error reply. */
    private static JsonObject call(String path, String lasso, String body) throws Exception {
        JsonObject reply = Host.call(path, lasso, body);
        // Any reply holding error_number fails the test, and the message gives the path and the
        // whole reply.
        assertFalse(path + ": " + reply, reply.has("error_number"));
        return reply;
    }
}
