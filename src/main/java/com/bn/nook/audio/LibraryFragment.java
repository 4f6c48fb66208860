/*
 * Shows the audiobook library as a grid fed by a CursorLoader over the audio engine's content
 * provider, filtered by download status according to the tab type in the fragment arguments.
 * onCreate starts a background HandlerThread for sample playback, takes the playback, download and
 * content engines from NookAudio.audioEngine, asks the content engine to load the stored account's
 * content and starts the loader. onCreateView binds the views and sets up the adapter, the sort
 * spinner and the scroll listener that slides the spinner. Taps on grid cells arrive in onClick,
 * which opens details, toggles samples, or plays, pauses and downloads books. Sample state lives
 * in mMediaPlayer, sampleContentId and sampleButtonView, and stopSample resets it.
 */
package com.bn.nook.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bn.nook.model.LibraryTabType;
import com.norleno.audioengine.AudioEngineProvider;
import com.norleno.audioengine.ContentEngine;
import com.norleno.audioengine.ContentListener;
import com.norleno.audioengine.DownloadEngine;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;

/**
 * Listens for loader, search, menu-expand, click and content events; the search and menu-expand
 * callbacks return false, and the two ContentListener callbacks have empty bodies.
 */
public class LibraryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                  SearchView.OnQueryTextListener,
                                  MenuItem.OnActionExpandListener, View.OnClickListener,
                                  ContentListener {

    static final    String TAG = LibraryFragment.class.getSimpleName();
    /**
     * Id of the only loader; onCreate, the sort spinner and updateList all use it, so
     * restartLoader replaces the same query instead of adding a new one.
     */
    private static final int CONTENT_LOADER = 10;


    /**
     * These five fields are filled by ButterKnife.inject in onCreateView and are null before then,
     * so miniPlayerVisible checks gridView before touching it.
     */
    @InjectView(R.id.gridview) GridView gridView;
    @InjectView(android.R.id.empty) RelativeLayout emptyLayout;
    @InjectView(R.id.empty_library) TextView emptyLibrary;
    @InjectView(R.id.empty_progress) ProgressBar emptyProgress;
    @InjectView(R.id.sort_spinner) Spinner sortSpinner;

    // tells us which tab we're under (cloud or device)
    LibraryTabType      tabType;

    // use ContentEngine to load content on demand
    private ContentEngine contentEngine;

    // use PlaybackEngine to play audiobook
    private PlaybackEngine playbackEngine;

    // use DownloadEngine to download audiobooks
    DownloadEngine   downloadEngine;

    /**
     * Grid adapter that receives this fragment; its cursor is swapped in onLoadFinished and
     * cleared in onLoaderReset.
     */
    private ContentAdapter adapter;

    private SearchView searchView;

    /**
     * Static, so one sample player is shared by all instances of this fragment. It is created on
     * the media thread and can be set to null by stopSample, in which case playSample builds a new
     * one with an error listener.
     */
    static MediaPlayer mMediaPlayer;
    /**
     * The sample button last switched to the pause icon; stopSample turns it back to play.
     */
    View sampleButtonView;
    /**
     * Content id of the sample now loaded, or empty when none; onClick compares against it to
     * decide between stop, switch and start.
     */
    public String sampleContentId = "";

    /**
     * Handler bound to mediaThread's looper, so sample preparation, which blocks while buffering,
     * runs off the UI thread.
     */
    private Handler mediaHandler;
    private HandlerThread mediaThread;

    // animation and scroll
    Boolean hiding = false;
    /**
     * Set while the spinner slides back in and cleared 400 ms later, so repeated scroll events do
     * not restart the animation; hiding does the same for sliding out.
     */
    Boolean showing = false;

    /**
     * Read from default shared preferences in onCreate and null when no account is stored; passed
     * to content loading and to each download.
     */
    String          mAccountId;

    /**
     * Column and direction for the loader's sort order; sort stays null until the spinner picks a
     * title sort, after which onCreateLoader builds a clause such as "title DESC".
     */
    String sort = null;
    String order = null;

    static final CharSequence[] sortAttrs = {"title", "author"};

    /**
     * Queues sample playback on the media thread: creates the player if needed, pauses any book
     * playback, records the content id, then sets the sample URL and prepares synchronously before
     * starting. When offline it reports failure instead of preparing.
     */
    private void playSample(final Content content) {
        mediaHandler.post(new Runnable() {
            @Override
            public void run() {
            try {
                if (mMediaPlayer==null) {
                    mMediaPlayer = new MediaPlayer();
                    // Playback errors go to mediaPlayerFailed, and returning true marks them as
                    // handled.
                    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                            mediaPlayerFailed();
                            return true;
                        }
                    });
                }
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Pauses the book being played so the sample is not heard over it.
                if (NookAudio.audioEngine.getPlaybackEngine().isPlaying()) NookAudio.audioEngine.getPlaybackEngine().pause();
                // Set before the online check, so it is recorded even when the sample then fails;
                // stopSample clears it again.
                sampleContentId = content.contentId;
                if (isOnline()) {
                    mMediaPlayer.setDataSource(content.sampleUrl);
                    mMediaPlayer.prepare(); // might take long! (for buffering, etc)
                }
                else {
                    mediaPlayerFailed();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A sample that could not be prepared is reported as failed and not started.
                mediaPlayerFailed();
                return;
            }

            // mediaPlayerFailed calls stopSample, which drops a player that is not playing, so
            // start only runs when the player was not cleared.
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }});
    }

    /**
     * Runs on the media thread: resets sample state, then shows the failure toast on the UI
     * thread, and skips the toast when getActivity returns null because the fragment is detached.
     */
    final void mediaPlayerFailed() {

        stopSample();
        if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LibraryFragment.this.getActivity(),
                        "Playback Failed. " + getActivity().getResources().getString(R.string.nook_playback_failed_warning),
                        Toast.LENGTH_SHORT).show();
            }
        });
        }
    }

    /**
     * No active network counts as offline; a network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Views are told apart by type and tags. A thumbnail is an ImageView whose tag is the content
     * id. Sample, play, pause and download buttons carry R.id.contentId_tag, and the last three also
     * carry R.id.action_tag.
     */
    @Override
    public void onClick(final View view) {
        Content content = null;
        final String contentId;

        // A thumbnail tap opens DetailsActivity with the content id and the thumbnail's on-screen
        // bounds; for example a 200 by 300 thumbnail at (40, 500) passes left 40, top 500, width
        // 200, height 300.
        if (view instanceof ImageView) {
            // get dimensions of thumbnail image for animation
            int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);

            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID", (String)view.getTag());
            intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_LEFT", screenLocation[0]);
            intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_TOP", screenLocation[1]);
            intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_WIDTH", view.getWidth());
            intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_HEIGHT", view.getHeight());
            startActivity(intent);
            // Turns off the default transition animation between the two activities.
            getActivity().overridePendingTransition(0, 0);
            return;
        }

        // sample button
        else if (view.getId() == R.id.sample_button_1 ) {
            contentId = (String) view.getTag(R.id.contentId_tag);

            // if same sample is paused, then stop
            if (sampleContentId.equals(contentId)) {
                stopSample();
                view.setBackgroundResource(R.drawable.play_sm);
            }

            // if a sample is loaded, stop other sample and play this one
            else if (!sampleContentId.equals("")) {
                stopSample();

                // reset sample button to "play"
                sampleButtonView.setBackgroundResource(R.drawable.play_sm);

                // Looks the content up by id; a failed lookup shows a toast and leaves this
                // button's icon unchanged.
                ContentUtils contentUtils = new ContentUtils();
                try {
                    content = contentUtils.getContent(contentId, false);
                } catch (AudioEngineException e) {
                    Toast.makeText(getActivity(), "Sample not found.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // playSample only queues the work, so the pause icon appears at once; if
                // preparation then fails, mediaPlayerFailed turns it back through stopSample.
                playSample(content);

                view.setBackgroundResource(R.drawable.pause_sm);
                // Remembered so that a later stopSample can reset this button.
                sampleButtonView = view;
            }

            // else play sample
            else {
                ContentUtils contentUtils = new ContentUtils();
                try {
                    content = contentUtils.getContent(contentId, false);
                } catch (AudioEngineException e) {
                    Toast.makeText(getActivity(), "Sample not found.", Toast.LENGTH_SHORT).show();
                    return;
                }

                playSample(content);
                view.setBackgroundResource(R.drawable.pause_sm);
                sampleButtonView = view;
            }
        }
        // else Play, Pause or Download
        else {

            contentId = (String) view.getTag(R.id.contentId_tag);

            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The action tag decides the action. Any value other than "play", "pause" or
            // "download" does nothing.
            if (view.getTag(R.id.action_tag).equals("play")) {
                // Any sample is stopped before a book starts or resumes.
                stopSample();
                try {


                    // resume content that is paused
                    if (playbackEngine.isPaused() && playbackEngine.getCurrentContent().equals(contentId)) {
                        playbackEngine.resume();
                    }
                    // else play new content - load last position from shared preferences
                    else {
                        // Saved positions use keys prefixed with the content id, for example id
                        // "abc" reads "abcLAST_POSITION_PLAYED"; each defaults to 0, so a book
                        // with no saved values starts at part 0, chapter 0, position 0.
                        playbackEngine.play(
                                contentId,
                                preferences.getInt(contentId + "LAST_PART_PLAYED", 0),
                                preferences.getInt(contentId + "LAST_CHAPTER_PLAYED", 0),
                                preferences.getInt(contentId + "LAST_POSITION_PLAYED", 0)
                        );

                    }
                } catch (AudioEngineException e) {
                    Log.e(TAG, "Exception calling play. " + e.getMessage());
                }
            } else if (view.getTag(R.id.action_tag).equals("pause")) {
                playbackEngine.pause();
            } else if (view.getTag(R.id.action_tag).equals("download")) {

                // At most two downloads may run together: with 0 or 1 current downloads a new one
                // can start, with 2 or more an error dialog is shown instead.
                if (downloadEngine.getCurrentDownloads().size() < 2) {
                    // check for wifi and whether its set to download over wifi only
                    Boolean downloadWifiOnly = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean(getResources().getString(R.string.key_wifi), true);
                    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // With Wi-Fi-only on and Wi-Fi not connected, the user is asked first; OK
                    // downloads anyway over the current network and Cancel leaves the button as it
                    // was.
                    if (downloadWifiOnly && !networkInfo.isConnected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The download button's R.id.id_tag tag holds its
                                // progress bar. The bar is shown in place of the hidden button.
                                final ProgressBar progress = (ProgressBar) view.getTag(R.id.id_tag);
                                progress.setVisibility(View.VISIBLE);
                                view.setVisibility(View.GONE);
                                downloadEngine.download(contentId, null, mAccountId);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // do nothing
                            }
                        });
                        builder.setTitle(R.string.no_wifi_title);
                        builder.setMessage(R.string.no_wifi_message);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {

                        // Same steps as the dialog's OK path: show the progress bar, hide the
                        // button and start the download for mAccountId.
                        final ProgressBar progress = (ProgressBar) view.getTag(R.id.id_tag);
                        progress.setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);
                        downloadEngine.download(contentId, null, mAccountId);
                    }

                } else {
                    ErrorDialog.newInstance("Download Message", "The maximum number (2) of downloads has been reached. Please stop or let one complete before starting a new one.")
                            .show(getChildFragmentManager(), ErrorDialog.class.getSimpleName());
                }

            }
        }
    }

    /**
     * Reserves room at the bottom of the grid for the mini player, 72 dp rounded to pixels:
     * density 2.0 gives 72 * 2 + 0.5 = 144.5, cast to 144. Posted to the UI thread so other
     * threads can call it, and skipped before the views are bound or after detaching.
     */
    public void miniPlayerVisible (final Boolean show) {

        if (gridView != null &&
            getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        int mpHeight = (int) (72 * getResources().getDisplayMetrics().density + 0.5f);
                        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), mpHeight);
                    } else {
                        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), 0);
                    }
                }
            });
        }
    }

    @Override
    public void contentUpdated() {

    }

    @Override
    public void contentError(Integer errorCode, String errorMessage) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // For accessing MediaPlayer on a background thread
        mediaThread = new HandlerThread("MediaPlayer Thread");
        // The thread must be started before getLooper returns its looper; runnables posted to
        // mediaHandler then run one at a time, in order, on that thread.
        mediaThread.start();
        mediaHandler = new Handler(mediaThread.getLooper());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The first sample player is created on the media thread, where playSample also uses it.
        mediaHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaPlayer = new MediaPlayer();
            }
        });

        // get playback, download & content engines
        playbackEngine  = NookAudio.audioEngine.getPlaybackEngine();

        downloadEngine  = NookAudio.audioEngine.getDownloadEngine();

        contentEngine = NookAudio.audioEngine.getContentEngine();

        mAccountId = sharedPreferences.getString("com.bn.nook.audio.ACCOUNT", null);

        // ContentEngine loads content for mAccountId
        contentEngine.loadContent(mAccountId, null, null);

        // Cursor loader for Content data
        getLoaderManager().initLoader(CONTENT_LOADER, new Bundle(), this);

    }

    /**
     * Builds a WHERE clause on downloadStatus: the cloud tab takes rows with no status or any of
     * six listed statuses, other tabs only downloaded, downloading or paused rows. The sort order
     * stays null, leaving the provider's default order, unless the spinner set sort, giving for
     * example "title ASC". A null projection returns all columns.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        String selection;

        if (tabType == LibraryTabType.CLOUD) {
            selection = "downloadStatus is null " +
                "OR downloadStatus = '" + DownloadStatus.NOT_DOWNLOADED + "' " +
                "OR downloadStatus = '" + DownloadStatus.DOWNLOADED + "' " +
                "OR downloadStatus = '" + DownloadStatus.DOWNLOAD_REQUESTED + "' " +
                "OR downloadStatus = '" + DownloadStatus.PAUSE_REQUESTED  + "' " +
                "OR downloadStatus = '" + DownloadStatus.DOWNLOADING + "' " +
                "OR downloadStatus = '" + DownloadStatus.PAUSED  +"'";
        }
        // otherwise only show downloaded, downloading and paused books
        else {
            selection =
                    "downloadStatus = '" + DownloadStatus.DOWNLOADED  + "' " +
                    "OR downloadStatus = '" + DownloadStatus.DOWNLOADING + "' " +
                    "OR downloadStatus = '" + DownloadStatus.PAUSED + "'";
        }

        String sortOrder = null;

        if (sort != null) sortOrder = sort + " " + order;


        return new CursorLoader(getActivity(), AudioEngineProvider.CONTENT_URI, null, selection, null, sortOrder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.volley_grid, container, false);

        ButterKnife.inject(this, view);
        // The empty layout shows in place of the grid while the adapter has no rows.
        gridView.setEmptyView(emptyLayout);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The argument string must match a LibraryTabType constant name; valueOf throws for any
        // other value.
        tabType = LibraryTabType.valueOf(getArguments().getString("com.bn.nook.audio.EXTRA_TAB_TYPE"));
        if (tabType == LibraryTabType.CLOUD) {
        adapter = new ContentAdapter(getActivity(), null, false, this);
        }
        else {
            adapter = new ContentAdapter(getActivity(), null, false, this);
        }

        gridView.setAdapter(adapter);

        TypedValue tv = new TypedValue();
        // Only when the theme defines actionBarSize: the grid's top padding is the action bar plus
        // 78 dp, and the 43 dp spinner sits 15 dp below the bar with 15 dp side margins. With
        // density 2.0 and a 112 px bar, the padding is 156 + 112 = 268 px.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            float scale = getResources().getDisplayMetrics().density;
            int toolbarHeight = (int)(78 * scale) + actionBarHeight;
            gridView.setPadding(0, toolbarHeight, 0, 0);

            // set margin of spinner
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(43 * scale));
            params.setMargins((int)(15 *scale), actionBarHeight + (int)(15 * scale), (int)(15 * scale), 0);
            sortSpinner.setLayoutParams(params);
        }

        // Column count comes from separate portrait and landscape resource values.
        int cols = (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) ? getResources().getInteger(R.integer.num_cols) :
                getResources().getInteger(R.integer.num_cols_land);
        gridView.setNumColumns(cols);

        // fill in Sort spinner
        String[] sortList = {"Sort By", "Title (A - Z)", "Title (Z - A)"};
        SortAdapter sortAdapter = new SortAdapter(getActivity(), sortList);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Position 0 ("Sort By") clears the sort, position 1 gives title ASC and position
                // 2 gives title DESC; odd positions ascend and even positions above 0 descend.
                if (pos == 0) {
                    sort = null;
                }
                else sort = "title";

                if (pos == 0) {
                    order = "ASC";
                }
                else if (pos % 2 == 1) {
                    order = "ASC";
                }
                else order = "DESC";

                // Restarting makes onCreateLoader run again with the new sort and order.
                getLoaderManager().restartLoader(CONTENT_LOADER, getArguments(), LibraryFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /* gridview scroll listener to show/hide the sort spinner */
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible position at the previous scroll event, so direction is measured
            // between consecutive events.
            private int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the first visible position grows the grid is scrolling down, so the spinner
                // slides 200 px up out of view; when it shrinks, the spinner slides back. Each
                // flag blocks a second start of the same slide for its 400 ms duration.
                if (firstVisibleItem > lastVisibleItem) {
                    if (!hiding) {
                        hiding = true;

                        sortSpinner.animate().translationY(-200).setDuration(400);
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hiding = false;
                            }
                        }, 400);
                    }
                } else if (firstVisibleItem < lastVisibleItem) {
                    if (!showing) {
                        showing = true;
                        sortSpinner.animate().translationY(0).setDuration(400);
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showing = false;
                            }
                        }, 400);
                    }
                }
                lastVisibleItem = firstVisibleItem;
            }
        });

        gridView.setRecyclerListener(new GridView.RecyclerListener(){

            @Override
            public void onMovedToScrapHeap(View view) {
                // Each cell's tag must be a ContentViewHolder; it is told to recycle when its view
                // moves to the scrap heap.
                ContentViewHolder holder = (ContentViewHolder)view.getTag();
                holder.recycle();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sample thread started in onCreate ends with the fragment.
        mediaThread.quit();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // An empty result hides the progress bar and shows the empty text for this tab; the cursor
        // is swapped in either case.
        if (cursor.getCount() == 0) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emptyProgress.setVisibility(View.GONE);
                    if (tabType == LibraryTabType.CLOUD)
                        emptyLibrary.setText(getResources().getString(R.string.no_cloud_books));
                    else
                        emptyLibrary.setText(getResources().getString(R.string.no_download_books));
                    emptyLibrary.setVisibility(View.VISIBLE);



                }
            });
        }
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the cursor the loader is about to release so the adapter stops reading it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Samples stop whenever the fragment leaves the foreground.
        stopSample();
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the mini-player padding while the engine is playing, paused or preparing and
        // removes it otherwise; an engine error leaves the padding as it was.
        PlaybackEngine engine = NookAudio.audioEngine.getPlaybackEngine();
        try {
            if (!engine.isPlaying() && !engine.isPaused() && !engine.isPreparing())
                miniPlayerVisible(false);
            else miniPlayerVisible(true);
        }
        catch (AudioEngineException ae) {
            ae.printStackTrace();
        }
    }

    /**
     * Resets sample state from any thread: the icon change is posted to the UI thread, a playing
     * player is stopped and reset for reuse, a player that is not playing is dropped so playSample
     * builds a new one, and sampleContentId becomes empty.
     */
    public void stopSample() {
        if (sampleButtonView != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sampleButtonView.setBackgroundResource(R.drawable.play_sm);
                }
            });
        }

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        else if (mMediaPlayer != null) {
            mMediaPlayer = null;
        }
        sampleContentId = "";

    }

    public void updateList() {
        // Runs the content query again with the current tab filter and sort settings.
        getLoaderManager().restartLoader(CONTENT_LOADER, getArguments(), this);
    }

}
