/*
 * Shows the store as a paged, pull-to-refresh list of categories and handles the list's row
 * actions: opening details, buying, browsing categories, playing short samples, and starting full
 * playback or downloads. Pages come from categoryDatabase.loadStore, which delivers Store objects
 * to this fragment as an rx Observer; onNext adds their categories on the main thread, and
 * scrolling to the end asks for the next page while mLastPage is false. The fields page,
 * mLastPage, isLoading and request carry that paging state between getStore, loadData, onScroll,
 * onNext and onError. Samples play on a private HandlerThread through a static MediaPlayer.
 * Purchases go through card and confirmation dialogs, whose results arrive through the card,
 * purchase and promo listener callbacks.
 */
package com.bn.nook.audio;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bn.nook.model.Category;
import com.bn.nook.model.Promo;
import com.bn.nook.model.Store;
import com.norleno.audioengine.ContentEngine;
import com.norleno.audioengine.ContentListener;
import com.norleno.audioengine.DownloadEngine;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.google.gson.Gson;
import com.stripe.android.model.Card;

import es.evdania.swiperefreshlayoutoverlay.SwipeRefreshLayoutOverlay;

import java.util.HashMap;

import javax.inject.Inject;

import rx.Observer;
import rx.Subscription;

/**
 * Implements the listener interfaces so the dialogs, promo manager, content engine and store
 * loader can each call back into this one fragment.
 */
public class StoreFragment extends ListFragment implements View.OnClickListener, AbsListView.OnScrollListener, CardListener, PromoCompleteListener, PurchaseListener, ContentListener, Observer<Store> {
    private static final String LIST_INSTANCE_STATE = "com.bn.nook.audio.LIST_POSITION";

    static final String TAG = StoreFragment.class.getSimpleName();
    /**
     * Static, so one player is shared by every instance of this fragment; it is created and used
     * on mediaThread, and stopSample may null it so that playSample creates a new one.
     */
    static MediaPlayer mMediaPlayer;
    /**
     * The sample button last switched to the pause icon; stopSample and onClick set its icon back
     * to play.
     */
    View sampleButtonView;
    /**
     * Id of the sample now playing, or empty when none; onClick compares the tapped id with it to
     * choose between stopping and switching samples.
     */
    public String sampleContentId = "";

    private ConfirmPurchaseDialog mConfirmPurchaseDialog;
    /**
     * These hold the item from the last buy click, so cardAdded can open the confirm dialog for it
     * after a card has been saved.
     */
    private String mContentId;
    private String mContentTitle;
    private String mAuthor;
    private String mPromo;
    private String mLast4;
    private Float mSalePrice;

    /**
     * Runs work on mediaThread's looper; playSample's player calls and stopSample's posted stop go
     * through it, which keeps them in order.
     */
    private Handler mediaHandler;
    private HandlerThread mediaThread;

    private SharedPreferences appSharedPrefs;
    private ContentEngine contentEngine;
    /**
     * storeId of the last Store received; a different id in onNext clears the list before its
     * categories are added.
     */
    private String currentStoreID;

    /**
     * The refresh is posted to the main looper so the adapter is notified on the UI thread,
     * whatever thread the content engine calls from.
     */
    @Override
    public void contentUpdated() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((StoreAdapter) getListAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Treats a connecting network as online; a null active network counts as offline.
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
     * Adds bottom padding for the mini player, or removes it. Does nothing before the view or
     * activity exist.
     */
    public void miniPlayerVisible(final Boolean visible){
        if(listView != null && getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(visible){
                        final float scale = getActivity().getResources().getDisplayMetrics().density;
                        // 72 dp is turned into pixels with rounding: at density 2.0, 72 * 2.0 +
                        // 0.5 = 144.5, which the cast makes 144.
                        int pixels = (int) (72 * scale + 0.5f);
                        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), pixels);
                    }else{
                        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
                    }
                }
            });
        }
    }

    /**
     * Only the free launch promo reloads the store: the list is emptied and page 1 is asked for
     * again.
     */
    @Override
    public void PromoComplete(final String promoCode) {
        if (promoCode.equals("FREELAUNCHPROMO")) {
            loseStore();
            getStore();
        }
    }

    @Override
    public void contentError(Integer reason, String info) {
    }

    /**
     * The outer getActivity call needs an attached fragment; the check inside the runnable covers
     * a detach before the post runs.
     */
    private void displayMessage(final String message){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Displaying msg: " + message);
                if(getActivity() != null)
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static final String PREFIX = "com.bn.nook.audio";
    public static final String EXTRA_FILTER_ATTR = PREFIX + ".FILTER_ATTR";
    public static final String EXTRA_FILTER_VALUE = PREFIX + ".FILTER_VALUE";
    public static final String EXTRA_SORT_ATTR = PREFIX + ".SORT_ATTR";
    public static final String EXTRA_SORT_ORDER = PREFIX + ".SORT_ORDER";

    /**
     * Bound by StoreFragment$$ViewInjector through ButterKnife.inject in onCreateView; footer is
     * not bound there and is inflated separately.
     */
    ListView listView;
    RelativeLayout emptyLayout;
    LinearLayout footer;
    ProgressBar emptyProgress;
    TextView emptyText;

    SwipeRefreshLayoutOverlay swiperefresh;

    /**
     * True when no further page should be requested. getStore sets it until page 1 arrives, and
     * onNext then derives it from each page's size.
     */
    boolean mLastPage;
    /**
     * Number of the last page requested, counting from 1; loadData raises it, and onError lowers
     * it again after a failed next page.
     */
    private int page;
    String[] genres;
    /**
     * Set by onScroll while a next page is in flight, so further scroll events do not ask again;
     * cleared by onNext or onError.
     */
    boolean isLoading;

    DownloadEngine downloadEngine;

    private PlaybackEngine playbackEngine;
    /**
     * Subscription of the newest loadStore call; it is unsubscribed before being replaced, and
     * also in loseStore.
     */
    private Subscription request;

    static final CharSequence[] sortAttrs = {"title", "author"};

    String accountId;

    /**
     * Filled by StoreFragment$$InjectAdapter when onCreate calls inject; getStore and loadData
     * depend on it.
     */
    @Inject
    StoreDatabase categoryDatabase;

    /**
     * The framework recreates fragments through the public no-argument constructor, and the inject
     * adapter's get uses it as well.
     */
    public StoreFragment() {
    }

    /**
     * Called by onScroll. It only advances when another page is expected. The old request has unsubscribe()
     * called on it before the field is replaced, so only the newest page's subscription is held.
     */
    private void loadData() {
        Log.d(TAG, "Last page before? "+mLastPage);
        if (!mLastPage) {
            page += 1;

            // onNext sets mLastPage from the page size when this page's reply arrives.
            mLastPage = false;
            // Expects request to be set already, which getStore does before any data can fill the
            // list that onScroll checks.
            request.unsubscribe();
            Log.d(TAG, "Requesting page "+page);
            // Example: page 1 arrives full, so a scroll to the end raises page to 2 and requests
            // page 2.
            request = categoryDatabase.loadStore(page, StoreFragment.this);
        }
        Log.d(TAG, "Last page after? "+mLastPage);
    }

    /**
     * The button icon is reset on the UI thread. A playing player is stopped and reset for reuse;
     * an idle one is dropped so the next sample creates a fresh player. The player is touched on
     * mediaThread only, so a stop from another thread runs there after a sample still being
     * prepared. sampleContentId is always cleared.
     */
    public void stopSample(){
        if(sampleButtonView != null && getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sampleButtonView.setBackgroundResource(R.drawable.selector_sample_play);
                }
            });
        }
        Runnable stop = new Runnable() {
            @Override
            public void run() {
                if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                } else if(mMediaPlayer != null) {
                    mMediaPlayer = null;
                }
            }
        };
        // Runs inline when mediaHandler does not exist yet or when this is already mediaThread,
        // such as when mediaPlayerFailed is reached from playSample's runnable, so the stop is not
        // queued behind the task that is running.
        if(mediaHandler != null && Looper.myLooper() != mediaHandler.getLooper()) {
            mediaHandler.post(stop);
        } else {
            stop.run();
        }

        sampleContentId = "";
    }

    /**
     * Stops the sample and tells the user. It is reached from playSample when offline or on an
     * exception, and from the player's error listener.
     */
    final void mediaPlayerFailed(){
        stopSample();
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Playback Failed. " + getActivity().getResources().getString(R.string.error_network_message), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Everything runs on mediaThread, after any stop already queued there. A player is created if
     * stopSample dropped it, full playback is paused so the two don't overlap, and the blocking
     * prepare holds up the media thread rather than the UI.
     */
    private void playSample(final String id, final String url){
        mediaHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mMediaPlayer == null) {
                        mMediaPlayer = new MediaPlayer();
                    }
                    // Set each time, as the player made in onCreateView has none.
                    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                            mediaPlayerFailed();
                            return true;
                        }
                    });
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if(NookAudio.audioEngine.getPlaybackEngine().isPlaying()){
                        NookAudio.audioEngine.getPlaybackEngine().pause();
                    }
                    sampleContentId = id;
                    if(isOnline()) {
                        mMediaPlayer.setDataSource(url);
                        mMediaPlayer.prepare();
                    }else{
                        // Offline, mediaPlayerFailed runs stopSample inline here; the idle player
                        // is nulled, so the start below is skipped.
                        mediaPlayerFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Drops the unprepared player, so it is not started below.
                    mediaPlayerFailed();
                }
                if(mMediaPlayer != null)
                    mMediaPlayer.start();
            }
        });
    }

    /**
     * Restarts paging from page 1. On first use it sets the adapter and adds the loading footer
     * first, because older platforms need addFooterView before setAdapter.
     */
    final void getStore(){
        if(listView.getAdapter() == null) {
            StoreAdapter adapter = new StoreAdapter(getActivity(), this, true);
            listView.addFooterView(footer);
            listView.setAdapter(adapter);
        }
        // Stays true until page 1's reply sets it, so a scroll cannot request page 2 early.
        mLastPage = true;

        page = 1;

        // A request still pending, such as a next page, is dropped so its reply cannot follow
        // page 1.
        if(request != null)
            request.unsubscribe();
        request = categoryDatabase.loadStore(page, this);
    }

    /**
     * Continues a buy after the card dialog: it reads the saved card back from the default
     * preferences and opens the confirm dialog for the item remembered by the last buy click.
     * alwaysAsk defaults to true when the setting is absent.
     */
    @Override
    public void cardAdded() {
        if(isAdded()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Boolean alwaysAsk = prefs.getBoolean(getResources().getString(R.string.alwaysAsk), true);
            Gson gson = new Gson();
            // Expects the card JSON to be stored under this key before this callback runs.
            mLast4 = gson.fromJson(prefs.getString("com.bn.nook.audioCARD", null), Card.class).getLast4();
            Log.d(TAG, "Got card " + mLast4 + ", price " + mSalePrice + ", id " + mContentId + ", title " + mContentTitle);
            if (alwaysAsk) {
                showConfirmDialog(mContentId, mContentTitle, mAuthor, mLast4, mSalePrice, true, mPromo);
            } else {
                showConfirmDialog(mContentId, mContentTitle, mAuthor, mLast4, mSalePrice, false, mPromo);
            }
        }
    }

    @Override
    public void cardUpdated() {
        return;
    }

    /**
     * Shown only while visible. Any dialog already under this tag is removed in its own
     * transaction, and a new transaction is started, so at most one card dialog is open.
     */
    private void showAddCardDialog(){
        if(isVisible()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Fragment prev = getChildFragmentManager().findFragmentByTag(AddCardDialog.class.getSimpleName());
            if (prev != null) {
                ft.remove(prev).commit();
                ft = getChildFragmentManager().beginTransaction();
            }
            // Create and show the dialog.
            ft.addToBackStack(null);
            AddCardDialog fragment = new AddCardDialog();
            fragment.show(ft, AddCardDialog.class.getSimpleName());
        }
    }

    /**
     * Keeps the dialog in mConfirmPurchaseDialog so the purchase callbacks can dismiss it.
     */
    private void showConfirmDialog(final String id, final String title, final String author, final String last4, final Float price, final Boolean alwaysAsk, final String promo){
        if(isVisible()) {
            // Unlike the card dialog, this one uses the activity's fragment manager, so the tag
            // lookup sees a confirm dialog added there by any fragment.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(ConfirmPurchaseDialog.class.getSimpleName());
            if (prev != null) {
                ft.remove(prev).commit();
                ft = getActivity().getSupportFragmentManager().beginTransaction();
            }
            // Create and show the dialog.
            ft.addToBackStack(null);
            mConfirmPurchaseDialog = ConfirmPurchaseDialog.newInstance(id, title, author, last4, price, alwaysAsk, promo);
            mConfirmPurchaseDialog.show(ft, ConfirmPurchaseDialog.class.getSimpleName());
        }
    }

    /**
     * Sets the adapter here through setListAdapter, so getListAdapter is non-null before onResume
     * calls getStore; getStore's null check then skips its own setup.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(listView.getAdapter() == null) {
            StoreAdapter adapter = new StoreAdapter(getActivity(), this, true);
            listView.addFooterView(footer);
            setListAdapter(adapter);
        }
    }

    /**
     * Dispatches on the R.id.action_tag tag, so every view routed here must carry it. The other
     * tags each action reads must be set by the adapter's row views.
     */
    public void onClick(final View view) {
        if (view.getTag(R.id.action_tag).equals("contentDetails")) {
            // DetailsActivity gets the thumbnail's left, top, width and height in screen pixels,
            // from the TAG_IMAGE_VIEW view when set and from the clicked view otherwise;
            // overridePendingTransition(0, 0) turns off the default transition.
            int[] screenLocation = new int[2];

            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID", (String) view.getTag(R.id.contentId_tag));
            intent.putExtra("com.bn.nook.audio.ACCOUNT", accountId);
            if(view.getTag(R.id.TAG_IMAGE_VIEW) != null){
                View v = (View) view.getTag(R.id.TAG_IMAGE_VIEW);
                v.getLocationOnScreen(screenLocation);
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_LEFT", screenLocation[0]);
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_TOP", screenLocation[1]);
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_WIDTH", v.getWidth());
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_HEIGHT", v.getHeight());
            }else{
                view.getLocationOnScreen(screenLocation);
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_LEFT", screenLocation[0]);
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_TOP", screenLocation[1]);
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_WIDTH", view.getWidth());
                intent.putExtra("com.bn.nook.audio.EXTRA_THUMB_HEIGHT", view.getHeight());
            }
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        } else if (view.getTag(R.id.action_tag).equals("buy")) {
            // The item is stored before a dialog is chosen, because cardAdded needs it when no
            // card is saved yet. mPromo is read from media_type_tag.
            mContentId = (String) view.getTag(R.id.contentId_tag);
            mContentTitle = (String) view.getTag(R.id.content_name_tag);
            mAuthor = (String) view.getTag(R.id.author_name_tag);
            mPromo = (String) view.getTag(R.id.media_type_tag);
            Gson gson = new Gson();
            mSalePrice = (Float) view.getTag(R.id.price_tag);

            // With a saved card the flow goes straight to confirmation; without one the add card
            // dialog opens first, and cardAdded continues from there.
            if(appSharedPrefs.getString("com.bn.nook.audioCARD", null) != null) {
                mLast4 = gson.fromJson(appSharedPrefs.getString("com.bn.nook.audioCARD", null), Card.class).getLast4();
                Log.d(TAG, "Need to Purchase book " + view.getTag(R.id.contentId_tag));
                Boolean alwaysAsk = appSharedPrefs.getBoolean(getResources().getString(R.string.alwaysAsk), true);
                if (alwaysAsk) {
                    showConfirmDialog(mContentId, mContentTitle, mAuthor, mLast4, mSalePrice, true, mPromo);
                } else {
                    showConfirmDialog(mContentId, mContentTitle, mAuthor, mLast4, mSalePrice, false, mPromo);
                }
            }else{
                showAddCardDialog();
            }
        } else if (view.getTag(R.id.action_tag).equals("categoryDetails")) {
            // The id "all" opens the full category list; any other id opens that one category with
            // its name and type.
            if (view.getTag(R.id.TAG_CATEGORY_ID).equals("all")) {
                final Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                intent.putExtra("com.bn.nook.audio.ACCOUNT", accountId);
                // Custom slide animations need ActivityOptions, which exists from Jelly Bean (API
                // 16); older versions start the activity without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    final ActivityOptions options = ActivityOptions.makeCustomAnimation(getActivity(), R.anim.slide_right, R.anim.slide_out_right);
                    Bundle b = options.toBundle();
                    getActivity().startActivity(intent, b);
                } else {
                    startActivity(intent);
                }
            } else {
                Log.d(TAG, "Need to go to category " + view.getTag(R.id.catName) + " with id " + view.getTag(R.id.TAG_CATEGORY_ID));

                final Intent intent = new Intent(getActivity(), CategoryActivity.class);
                intent.putExtra("com.bn.nook.audio.EXTRA_CATEGORY_ID", (String) view.getTag(R.id.TAG_CATEGORY_ID));
                intent.putExtra("com.bn.nook.audio.EXTRA_CATEGORY_NAME", (String) view.getTag(R.id.catName));
                intent.putExtra("com.bn.nook.audio.EXTRA_CATEGORY_TYPE", (String) view.getTag(R.id.catType_tag));
                intent.putExtra("com.bn.nook.audio.ACCOUNT", accountId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    final ActivityOptions options = ActivityOptions.makeCustomAnimation(getActivity(), R.anim.slide_right, R.anim.slide_out_right);
                    Bundle b = options.toBundle();
                    getActivity().startActivity(intent, b);
                } else {
                    startActivity(intent);
                }
            }
        } else if (view.getTag(R.id.action_tag).equals("sample")) {
            String id = (String) view.getTag(R.id.contentId_tag);
            // Example: with sample A playing, a tap on A stops it. A tap on B stops A, resets A's
            // button to play, calls playSample for B and shows pause on B's button.
            if(sampleContentId.equals(id)) {
                stopSample();
                view.setBackgroundResource(R.drawable.selector_sample_play);
            } else {
                if(!sampleContentId.equals("")){
                    stopSample();
                    sampleButtonView.setBackgroundResource(R.drawable.selector_sample_play);
                }
                playSample((String) view.getTag(R.id.contentId_tag), (String)view.getTag(R.id.sampleUrl_tag));
                view.setBackgroundResource(R.drawable.selector_sample_pause);
                sampleButtonView = view;
            }
        } else {
            String id = (String) view.getTag(R.id.contentId_tag);
            // The same default preferences file that appSharedPrefs reads.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (view.getTag(R.id.action_tag).equals("play")) {
                stopSample();
                try {
                    // Resumes only when the paused item is this id. Otherwise playback starts from
                    // the part, chapter and position saved under keys prefixed with the id, such
                    // as id + "LAST_PART_PLAYED", each defaulting to 0.
                    if (playbackEngine.isPaused() && playbackEngine.getCurrentContent().equals(id)) {
                        playbackEngine.resume();
                    } else {
                        playbackEngine.play(id, prefs.getInt(id + "LAST_PART_PLAYED", 0), prefs.getInt(id + "LAST_CHAPTER_PLAYED", 0), prefs.getInt(id + "LAST_POSITION_PLAYED", 0));
                    }
                }catch(AudioEngineException e){
                    Log.e(TAG, "Exception calling play. "+e.getMessage());
                }
            } else if (view.getTag(R.id.action_tag).equals("pause")) {
                playbackEngine.pause();
            } else if (view.getTag(R.id.action_tag).equals("download")) {
                // Allows two downloads at once: with 0 or 1 running, a new one may start; with 2,
                // the error dialog is shown instead.
                if (downloadEngine.getCurrentDownloads().size() < 2) {
                    // key_wifi defaults to true, so unless it is turned off, a download without
                    // Wi-Fi asks first. Confirming shows the row's progress bar from id_tag and
                    // hides the button, as the direct path does.
                    final Boolean ask = prefs.getBoolean(getResources().getString(R.string.key_wifi), true);
                    ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Copied to a final local because the listener's own parameter named id hides
                    // the outer id.
                    final String tag = id;
                    if (ask && !info.isConnected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((ProgressBar)view.getTag(R.id.id_tag)).setVisibility(View.VISIBLE);
                                view.setVisibility(View.GONE);

                                downloadEngine.download(tag, null, accountId);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel,

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });

                        builder.setTitle(R.string.download_message_title);
                        builder.setMessage(R.string.download_message_body);
                        builder.create().show();

                    } else {
                        ((ProgressBar)view.getTag(R.id.id_tag)).setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);

                        downloadEngine.download(id, null, accountId);
                    }
                } else {
                    ErrorDialog.newInstance("Download Message", "The maximum number (2) of downloads has been reached. Please stop or let one complete before starting a new one.")
                            .show(getChildFragmentManager(), ErrorDialog.class.getSimpleName());
                }
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must happen before onResume's getStore uses categoryDatabase.
        // setRetainInstance keeps this instance and its fields across configuration changes while
        // the view is rebuilt. The promo registration is undone in onDestroy.
        NookAudio.get(getActivity()).inject(this);
        setRetainInstance(true);
        appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        contentEngine = NookAudio.audioEngine.getContentEngine();
        NookPromoManager.getShared().register(this);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store, container, false);

        // Must come before any use of listView, emptyLayout or swiperefresh below.
        ButterKnife.inject(this, view);

        // Configure ActionBar spacer
        TypedValue tv = new TypedValue();
        // The overlay's top margin equals the action bar height, when the theme defines one.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

            // SET TOP MARGIN
            swiperefresh.setTopMargin(actionBarHeight);
        }

        // SET COLORS
        swiperefresh.setColorScheme(R.color.material_icon_color_blue, R.color.material_icon_color_red,
                R.color.material_icon_color_blue, R.color.material_icon_color_red);

        // CLICKS
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayoutOverlay.OnRefreshListener() {
            @Override
            public void onRefresh() {
                StoreFragment.this.getStore();
            }
        });

        // Inflated against listView for layout params but not attached; getStore or
        // onActivityCreated add it as the footer.
        footer = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_progress_item, listView, false);

        listView.setEmptyView(emptyLayout);
        listView.setOnScrollListener(this);

        // Calls recycle on the two holder types when their rows move to the scrap heap; views with
        // other tags are left alone.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view.getTag() instanceof StoreDailyFindViewHolder) {
                    StoreDailyFindViewHolder items = (StoreDailyFindViewHolder) view.getTag();
                    items.recycle();
                } else if (view.getTag() instanceof StoreCategoryViewHolder) {
                    StoreCategoryViewHolder items = (StoreCategoryViewHolder) view.getTag();
                    items.recycle();
                }
            }
        });

        playbackEngine = NookAudio.audioEngine.getPlaybackEngine();
        downloadEngine = NookAudio.audioEngine.getDownloadEngine();

        genres = getResources().getStringArray(R.array.audiobook_genre_items);

        // Without arguments getArguments returns null, so getString throws and the account saved
        // in preferences is used. A bundle that lacks the key gives null, not the fallback.
        try {
            accountId = getArguments().getString("com.bn.nook.audio.ACCOUNT");
        } catch (Exception e) {
            accountId = appSharedPrefs.getString("com.bn.nook.audio.ACCOUNT", null);
        }

        // Each view creation starts a new media thread, whose first task creates the shared
        // player; onDestroyView quits it.
        mediaThread = new HandlerThread("MediaPlayer Thread");
        mediaThread.start();
        mediaHandler = new Handler(mediaThread.getLooper());
        mediaHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaPlayer = new MediaPlayer();
            }
        });
        return view;
    }

    /**
     * Ends the media thread that onCreateView started, after the stop that onPause posted.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted, so the media thread quits after the stop already queued (quitSafely needs API 18).
        mediaHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        NookPromoManager.getShared().unregister(this);
        super.onDestroy();
    }

    /**
     * Cancels the pending page and empties the adapter on the main thread, showing the footer as a
     * loading row. Callers request again afterwards: PromoComplete calls getStore, and onNext adds
     * the new store's categories.
     */
    private void loseStore(){
        if(request != null)
            request.unsubscribe();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((StoreAdapter) getListAdapter()).clearData();
                ((StoreAdapter) getListAdapter()).notifyDataSetChanged();
            }
        });
        footer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading footer when the load stream ends.
     */
    @Override
    public void onCompleted() {
        footer.setVisibility(View.GONE);
    }

    @Override
    public void onError(Throwable e) {
        android.util.Log.e(TAG, "Error getting store: " + e.getMessage());
        // A failed next page is asked for again on the next scroll.
        if (isLoading) {
            // Example: page 2 fails, page goes back to 1, and the next scroll requests page 2
            // again.
            page -= 1;
            isLoading = false;
        }
        // The reply can arrive after the fragment is detached, when getResources would fail.
        if (isAdded()) {
            footer.setVisibility(View.GONE);

            emptyProgress.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(getResources().getString(R.string.news_download_error));
        }
    }

    @Override
    public void onNext(final Store store) {
        Log.d(TAG, "Got category list of size " + store.categories.size() + " from store " + store.storeId);
        // A store id different from the last one, the first reply included, clears the list first;
        // replies with the same id, such as later pages, are appended.
        if(currentStoreID == null || !currentStoreID.equals(store.storeId)) {
            loseStore();
            currentStoreID = store.storeId;
        }
        NookPromoManager.getShared().addPromos(store.promos);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
        for (final Category category : store.categories) {
                Log.d(TAG, "Adding category "+category.id+" with name "+category.name);
                ((StoreAdapter) getListAdapter()).addCategory(category);
            }
            ((StoreAdapter) getListAdapter()).notifyDataSetChanged();
            // Top padding follows the type of the first row: category rows and the browse row get
            // the action bar height, any other type gets 0.
            int type = getListAdapter().getItemViewType(0);
            if (type == StoreAdapter.ST_CATEGORY || type == StoreAdapter.ST_BROWSE_CATEGORIES) {
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
                    listView.setPadding(listView.getPaddingLeft(), actionBarHeight, listView.getPaddingRight(), listView.getPaddingBottom());
                }
            } else {
                listView.setPadding(listView.getPaddingLeft(), 0, listView.getPaddingRight(), listView.getPaddingBottom());
            }

            footer.setVisibility(View.GONE);
            isLoading = false;

            // A page shorter than PAGE_SIZE marks the last page; a full page keeps mLastPage
            // false, so scrolling to the end asks for the next one.
            if (store.categories.size() < StoreDatabase.PAGE_SIZE) {
                mLastPage = true;
            } else {
                mLastPage = false;
            }
                // Stops any pull-to-refresh spinner once the reply is shown.
                swiperefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Stops the sample and stops content updates while the fragment is in the background; onResume
     * registers again.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopSample();
        contentEngine.unregister(this);

    }

    /**
     * Registers for content updates, reserves room for the mini player when the playback engine is
     * playing, paused or preparing, and reloads the store from page 1 on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        contentEngine.register(this);
        PlaybackEngine playbackEngine = NookAudio.audioEngine.getPlaybackEngine();
        try {
            if (playbackEngine.isPlaying() || playbackEngine.isPaused() || playbackEngine.isPreparing()) {
                miniPlayerVisible(true);
            } else {
                miniPlayerVisible(false);
            }
        } catch (AudioEngineException e) {
            e.printStackTrace();
        }

        getStore();

    }

    /**
     * Asks for the next page once the last row is visible; an empty adapter is skipped, so the
     * initial empty list does not start paging. Example: first visible 12 with 8 visible out of 20
     * gives 20 >= 20, so a page loads unless one is loading or the last page was reached.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if ((getListAdapter() != null) && (getListAdapter().getCount() != 0)) {

            if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                if (!isLoading) {
                    if (!mLastPage) {
                        footer.setVisibility(View.VISIBLE);
                        isLoading = true;
                        loadData();
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Closes the confirm dialog, shows the failure dialog and refreshes the rows through
     * contentUpdated; it expects the confirm dialog to have been shown.
     */
    @Override
    public void purchaseFailed(String contentId, String message) {
        mConfirmPurchaseDialog.dismiss();
        new PurchaseFailedDialog().show(getChildFragmentManager(), PurchaseFailedDialog.class.getSimpleName());
        contentUpdated();
    }

    @Override
    public void purchaseStarted(String contentId, String title) {
        if(mConfirmPurchaseDialog != null) {
            mConfirmPurchaseDialog.dismiss();
        }
    }

    /**
     * Tags a purchase event, with the ISBN and list position when the adapter still holds the
     * item, and uploads it through the activity's analytics session. The cast requires a
     * NookBaseActivity host. It then reloads the account's content.
     */
    @Override
    public void purchaseSuccess(String contentId, String title, final String promoCode) {
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("Current Screen", "Shop");
        event.put("Purchase type", "Buy");

        Content contentForAnalytics = ((StoreAdapter)getListAdapter()).getContent(contentId);
        int listPosition = ((StoreAdapter)getListAdapter()).getPosition(contentId);

        if (contentForAnalytics != null && listPosition >= 0) {
            if (contentForAnalytics.retailIsbn != null) {
                event.put("EAN", ((StoreAdapter) getListAdapter()).getContent(contentId).retailIsbn);
            }
            // Example: position 3 is stored as the string "3".
            event.put("List Position", Integer.toString(((StoreAdapter)getListAdapter()).getPosition(contentId)));
        }
        ((NookBaseActivity) getActivity()).localyticsSession.tagEvent("Purchase", event);
        ((NookBaseActivity) getActivity()).localyticsSession.upload();

        contentEngine.loadContent(accountId, null, null);
        if(mConfirmPurchaseDialog != null) {
            mConfirmPurchaseDialog.dismiss();
        }

        // The free launch promo gets a dialog that counts the free titles left; any other purchase
        // gets a toast.
        if (promoCode != null && promoCode.equals("FREELAUNCHPROMO")) {
            final Promo promo = NookPromoManager.getShared().promoForString(promoCode);
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String body = "";
                        if (promo.limit == promo.used) {
                            body = "Thanks again for downloading NOOK Audiobooks, we hope you enjoy your two free titles. Happy listening!";
                        } else {
                            // Example: limit 2 and used 1 give "1 more free audiobook"; used 0
                            // gives "2 more free audiobooks"; used 2 takes the thank-you branch.
                            String audioBooks = "audiobooks";
                            if ((promo.limit - promo.used) <= 1 && (promo.limit - promo.used) != 0) {
                                audioBooks = "audiobook";
                            }
                            body = "You can still select " + (promo.limit - promo.used) + " more free " + audioBooks + " from the free launch promotion!";
                        }

                        ConfirmActionDialog dialog = ConfirmActionDialog.newInstance("Promo Redeemed", body, "Okay", new ConfirmationListener() {
                            @Override
                            public void onConfirm() {
                                // Either button completes the promo once every use is spent, so it
                                // is only closed after the last free title.
                                if (promo.limit == promo.used) {
                                    NookPromoManager.getShared().completePromo(promoCode);
                                }
                            }

                            @Override
                            public void onDeny() {
                                if (promo.limit == promo.used) {
                                    NookPromoManager.getShared().completePromo(promoCode);
                                }
                            }
                        });
                        dialog.hideCancel();
                        dialog.show(getChildFragmentManager(), ConfirmActionDialog.class.getSimpleName());
                    }
                });
            }
        } else {
            displayMessage(title + " successfully purchased.");
        }
    }
}
