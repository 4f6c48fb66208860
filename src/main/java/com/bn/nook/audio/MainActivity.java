/*
 * Runs the app's main screen: a navigation drawer switching among five fragments in one shared
 * content frame, plus a player fragment and a mini player inherited from MiniPlayerActivity.
 * onCreate binds the views, injects the service, picks the start screen (library when the content
 * engine already holds content, else store), wires the drawer and finally requests the saved card,
 * whose result comes back through the Observer callbacks. The activity listens to the download and
 * playback engines from onResume to onPause, and playback state decides whether the mini player
 * shows, with every created screen fragment told of the change. currentPosition is the shared
 * state tying these together: it is saved and restored with instance state, changed by new intents
 * and redisplayed on each onPostResume.
 */
package com.bn.nook.audio;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bn.nook.api.NookService;
import com.bn.nook.marketing.inbox.AbstractInboxFragment;
import com.bn.nook.marketing.inbox.InboxFragment;
import com.bn.nook.marketing.inbox.MessageActivity;
import com.bn.nook.model.CardWrapper;
import com.bn.nook.model.NookError;
import com.norleno.audioengine.DownloadEngine;
import com.norleno.audioengine.DownloadListener;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;
import com.google.gson.Gson;
import com.stripe.android.model.Card;
import com.urbanairship.richpush.RichPushMessage;

import javax.inject.Inject;

import retrofit.RetrofitError;

import rx.Observer;

public class MainActivity extends MiniPlayerActivity implements CardListener, PurchaseListener, AbstractInboxFragment.Listener, DownloadListener, PlaybackListener, Observer<CardWrapper> {

    /**
     * Filled during onCreate by the NookAudio injection call; syncCreditCard uses it, so that call
     * must come first.
     */
    @Inject
    NookService nookService;
    /**
     * Key for the drawer position 0 to 4, used both as an intent extra (read in onCreate and
     * onNewIntent) and as the saved-state key (onSaveInstanceState, onRestoreInstanceState).
     */
    public static final String EXTRA_CURRENT_NAV_POSITION = "com.bn.nook.audio.CURRENT_NAV_POSITION";
    /**
     * Extra that carries a rich push message id to MessageActivity.
     */
    public static final String EXTRA_MESSAGE_ID_KEY = "com.bn.nook.audio.EXTRA_MESSAGE_ID_KEY";
    private static final String TAG = "MainActivity";

    private DrawerListAdapter navAdapter;

    @InjectView(R.id.frameContainer)
    FrameLayout contentFrame;
    @InjectView(R.id.playerFrame)
    FrameLayout playerFrame;

    @InjectView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    @InjectView(R.id.drawer_list)
    ListView mDrawerList;

    @InjectView(R.id.coverView)
    View coverView;

    /**
     * Indexed by drawer position; setTitle compares titles against entries 0 and 1 to decide on
     * the prefix.
     */
    String[] navMenuTitles;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Created in onCreate and placed into playerFrame with tag PLAYERFRAGMENT through the
     * framework fragment manager, not the support manager that holds the drawer screens.
     */
    private PlayerFragment player;
    /**
     * The five screen fragments are created lazily by displayView and reused afterwards; null
     * means that screen has not been shown yet, which is why the mini player, card and sample
     * callbacks check each one.
     */
    private InboxFragment inboxFragment;
    private LibraryTabsFragment libraryFragment;
    private AccountFragment accountFragment;
    private StoreFragment storeFragment;
    private SettingsFragment settingsFragment;
    /**
     * Drawer index of the screen on display, as displayView maps it: 0 store, 1 library, 2
     * account, 3 inbox, 4 settings.
     */
    int currentPosition;

    private SharedPreferences appSharedPrefs;
    private DownloadEngine dlEngine;
    private PlaybackEngine pbEngine;
    /**
     * Created first in onCreate on the main thread; it carries the deferred addPreDraw call and
     * the last step of the enter animation.
     */
    private Handler delayedHandler;

    /**
     * Logs and toasts through runOnUiThread, so listener callbacks such as downloadFailed can call
     * it from any thread.
     */
    private void displayMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Got Error: " + message);
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null bundle means a fresh start: the enter animation is set up on the first pre-draw pass.
     * A non-null bundle means the activity is being recreated, so the animation is skipped and the
     * action bar gets its final look at once.
     */
    final void addPreDraw(final Bundle bundle) {
        if (bundle == null) {
            mDrawerLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // The listener removes itself first, so the setup below runs once and not
                    // before every frame.
                    mDrawerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    coverView.setVisibility(View.VISIBLE);
                    // Starting state for the animation: cover visible, main frame transparent and
                    // shrunk to 70 percent; runEnterAnimation brings it back to full size and
                    // opacity.
                    mainFrame.setAlpha(0.0f);
                    mainFrame.setScaleX(0.7f);
                    mainFrame.setScaleY(0.7f);
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    runEnterAnimation();
                    return true;
                }
            });

        } else {
            // Recreated path: the cover is made transparent and the action bar is styled the same
            // way the end of the enter animation leaves it.
            coverView.setAlpha(0);
            getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.abc_ic_ab_nook_uprev_grey_horizontal));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_dropshadow));

            // The title TextView is looked up by the platform's internal id name; it may not
            // exist, hence the null check before recolouring.
            TextView txvTitle = (TextView)findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
            if(txvTitle != null) {
                txvTitle.setTextColor(getResources().getColor(R.color.nook_blue));
            }
            getSupportActionBar().show();
        }
    }


    /**
     * Timing: the cover fades out over 600 ms after a 500 ms delay, so from 500 to 1100 ms;
     * startAction is posted at 600 ms, sets the cover GONE while that fade is still running, then
     * grows the main frame from 0.7 to 1.0 and fades it in over 600 ms, ending near 1200 ms.
     */
    final void runEnterAnimation() {
        final long ENTER_ANIMATION_DURATION_MS = 600;
        final long SLIDE_ANIMATION_DURATION_MS = 600;
        final Runnable startAction = new Runnable() {
            public void run() {
                // Last step in the animation...

                coverView.setVisibility(View.GONE);
                mainFrame.animate().scaleX(1.0f).scaleY(1.0f).setDuration(SLIDE_ANIMATION_DURATION_MS);
                mainFrame.animate().alpha(1.0f).setDuration(SLIDE_ANIMATION_DURATION_MS);
                MainActivity.this.getSupportActionBar().setIcon(MainActivity.this.getResources().getDrawable(R.drawable.abc_ic_ab_nook_uprev_grey_horizontal));
                MainActivity.this.getSupportActionBar().setBackgroundDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ab_dropshadow));
                int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
                TextView txvTitle = (TextView)findViewById(titleId);
                if(txvTitle != null) {
                    txvTitle.setTextColor(getResources().getColor(R.color.nook_blue));
                }
                MainActivity.this.getSupportActionBar().show();

                // show the action bar with decor drawable

            }
        };
        // Uses delayedHandler, so onCreate must have created it before addPreDraw can lead here.
        coverView.animate().alpha(0.0f).setDuration(ENTER_ANIMATION_DURATION_MS).setStartDelay(500);
        delayedHandler.postDelayed(startAction, ENTER_ANIMATION_DURATION_MS);

    }

    /**
     * A null message is ignored; otherwise only its id is handed to MessageActivity, which loads
     * the message itself.
     */
    private void showMessage(RichPushMessage message) {
        if (message != null) {
            Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtra(EXTRA_MESSAGE_ID_KEY, message.getMessageId());
            startActivity(intent);
        }
    }

    /**
     * Reads the stored key (default null) and email (default "Not Logged In") and subscribes this
     * activity, so the result arrives in onNext, onError or onCompleted; appSharedPrefs must be
     * set before this runs.
     */
    private void syncCreditCard() {
        nookService.getCard(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY", null), appSharedPrefs.getString("com.bn.nook.audio.EMAIL", "Not Logged In"))
                .subscribe(this);
    }

    /**
     * The mini player shows when the engine is playing, paused or preparing, and each created
     * screen fragment receives the same flag; on an engine exception only a log line is written
     * and the visibility stays as it was.
     */
    final void updateMiniPlayer() {
        Log.d(TAG, "update mini player. current position is " + currentPosition);
        try {
            if (pbEngine.isPlaying() || pbEngine.isPaused() || pbEngine.isPreparing()) {
                showMiniPlayer();
                if(storeFragment != null){
                    storeFragment.miniPlayerVisible(true);
                }
                if(libraryFragment != null){
                    libraryFragment.miniPlayerVisible(true);
                }
                if(accountFragment != null){
                    accountFragment.miniPlayerVisible(true);
                }
                if(settingsFragment != null){
                    settingsFragment.miniPlayerVisible(true);
                }
            } else {
                hideMiniPlayer();
                if(storeFragment != null){
                    storeFragment.miniPlayerVisible(false);
                }
                if(libraryFragment != null){
                    libraryFragment.miniPlayerVisible(false);
                }
                if(accountFragment != null){
                    accountFragment.miniPlayerVisible(false);
                }
                if(settingsFragment != null){
                    settingsFragment.miniPlayerVisible(false);
                }
            }
        } catch (AudioEngineException e) {
            Log.e(TAG, "Error getting playback status.");
        }
    }


    /**
     * Forwards only to the fragment on screen: account at position 2, store at position 0; any
     * other position drops the event.
     */
    @Override
    public void cardAdded() {
        Log.d(TAG, "Card Added called! Need to let fragment know. Current is " + currentPosition);
        if (accountFragment != null && currentPosition == 2) {
            accountFragment.cardAdded();
        }
        if (storeFragment != null && currentPosition == 0) {
            storeFragment.cardAdded();
        }
    }

    /**
     * Unlike cardAdded, this reaches every created fragment whatever screen is showing.
     */
    @Override
    public void cardUpdated() {
        if (accountFragment != null) {
            accountFragment.cardUpdated();

        }
        if(storeFragment != null){
            storeFragment.cardUpdated();
        }
    }

    /**
     * Collapsing unlocks the drawer that expandPlayer locked closed, so the drawer cannot be
     * opened over the expanded player.
     */
    @Override
    void collapsePlayer() {
        super.collapsePlayer();
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void deleteCompleted(String contentId) {

    }

    @Override
    public void deleteFailed(String contentId, Integer errorCode, String errorMessage) {

    }

    /**
     * Maps the position to its fragment, creating it on first use; any position outside 0 to 4
     * returns with nothing changed, including currentPosition.
     */
    void displayView(int position) {

        // update the main content by replacing fragments



        Fragment fragment = null;
        if(position == 0){
            if(storeFragment == null){
                storeFragment = new StoreFragment();
            }
            fragment = storeFragment;
        }else if(position == 1){
            if(libraryFragment == null){
                libraryFragment = new LibraryTabsFragment();
            }
            fragment = libraryFragment;
        }else if(position == 2){
            if(accountFragment == null){
                accountFragment = new AccountFragment();
            }
            fragment = accountFragment;
        }else if(position == 3){
            if(inboxFragment == null){
                inboxFragment = new InboxFragment();
            }
            fragment = inboxFragment;
        }else if(position == 4){
            if(settingsFragment == null){
                settingsFragment = new SettingsFragment();
            }
            fragment = settingsFragment;
        }else{
           return;
        }
        Bundle intentExtras = this.getIntent().getExtras();
        // setArguments is only used on a fragment that has no bundle and is not added; otherwise
        // the current intent extras are merged into the bundle it already has, so a new nav
        // intent's extras reach a reused fragment.
        if(fragment.getArguments() == null && !(fragment.isAdded())){
            fragment.setArguments(intentExtras);

        }else if(fragment.getArguments() != null){
            fragment.getArguments().putAll(intentExtras);
        }

        // replace swaps out whatever screen is in frameContainer; commit is asynchronous, so the
        // new fragment attaches after this method returns.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameContainer, fragment);
        transaction.commit();

        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        // setTitle is the override below, which animates the change.
        setTitle(navMenuTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
        // Recorded only after a valid switch, then the menu is invalidated so onCreateOptionsMenu
        // runs again and shows the main menu only at positions 0 and 1.
        this.currentPosition = position;
        updateMiniPlayer();
        this.invalidateOptionsMenu();
    }

    @Override
    public void downloadCancelled(String contentId) {

    }

    @Override
    public void downloadComplete(String contentId, Integer partNumber, Integer chapterNumber) {

    }

    @Override
    public void downloadFailed(String contentId, Integer errorCode, String errorMessage) {
        // Shows the engine's error text as a toast.
        displayMessage(errorMessage);
    }

    @Override
    public void downloadPaused(String contentId) {

    }

    @Override
    public void downloadStarted(String contentId, Integer partNumber, Integer chapterNumber) {

    }

    @Override
    public void downloadStatus(String contentId, Long totalBytes, Long downloadedBytes) {

    }

    /**
     * Locking the drawer closed keeps it from sliding over the expanded player until
     * collapsePlayer unlocks it.
     */
    @Override
    void expandPlayer() {
        super.expandPlayer();
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the layout must be set before ButterKnife.inject, injection must precede
     * syncCreditCard at the end, and the engines must be fetched before updateMiniPlayer. The
     * posted runnable runs after onCreate returns, so hiding the action bar and addPreDraw find
     * the views already inflated.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        delayedHandler = new Handler();
        delayedHandler.post(new Runnable() {
            @Override
            public void run () {
                MainActivity.this.getSupportActionBar().hide();
                addPreDraw(bundle);
            }
        });

        setContentView(R.layout.activity_main);
        ButterKnife.inject(this);
        NookAudio.get(this)
                .inject(this);
        setPlayer(this.player);
        setMainframe(contentFrame);
        setPlayerFrame(playerFrame);
        Bundle intentExtras = this.getIntent().getExtras();
        // Default screen is 1 (library) when the content engine holds content, else 0 (store); an
        // intent with no position extra on a fresh install therefore opens the store.
        int defaultPosition = NookAudio.audioEngine.getContentEngine().hasContent() ? 1 : 0;
        try {
            // An intent without extras makes getInt throw; the catch then takes the same default.
            currentPosition = intentExtras.getInt(EXTRA_CURRENT_NAV_POSITION, defaultPosition);
        } catch (Exception e) {
            e.printStackTrace();
            currentPosition = defaultPosition;
        }
        // Both engines are fetched before updateMiniPlayer below, which queries pbEngine.
        dlEngine = NookAudio.audioEngine.getDownloadEngine();
        pbEngine = NookAudio.audioEngine.getPlaybackEngine();
        updateMiniPlayer();
        // initializing
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);


        // Each drawer row click goes straight to displayView with the row's position.
        navAdapter = new DrawerListAdapter(this);

        // setting the nav drawer list adapter
        mDrawerList.setAdapter(navAdapter);

        // Set up the drawer's list view with items and click listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                displayView(position);
            }
        });

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.abc_ic_menu_uprev_grey, /* drawable nav icon to replace 'Up' caret */
                R.string.app_name, /* "open drawer" description */
                R.string.app_name /* "close drawer" description */
        ) {
            // Closing the drawer restores the current screen's title; opening it shows the app
            // name.
            public void onDrawerClosed(View view) {
                setTitle(navMenuTitles[currentPosition]);
            }

            public void onDrawerOpened(View drawerView) {
                setTitle(getResources().getString(R.string.app_name));
            }

            @Override
            public void onDrawerSlide (View drawerView, float slideOffset) {
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Set a custom shadow that overlays the main content when the drawer opens
        Drawable shadow = mDrawerLayout.getResources().getDrawable(R.drawable.drawer_shadow);
        // resolve the start edge (8388611) against the layout direction; 3 is left, 5 is right
        int absoluteGravity = GravityCompat.getAbsoluteGravity(GravityCompat.START, ViewCompat.getLayoutDirection(mDrawerLayout));
        // START resolves to LEFT for left-to-right layouts and to RIGHT for right-to-left ones, so
        // the shadow sits on the edge the drawer opens from; the two bit tests are checked
        // independently.
        if ((absoluteGravity & Gravity.LEFT) == Gravity.LEFT) {
            mDrawerLayout.setDrawerShadow(shadow, Gravity.LEFT);
            mDrawerLayout.invalidate();
        }
        if ((absoluteGravity & Gravity.RIGHT) == Gravity.RIGHT) {
            mDrawerLayout.setDrawerShadow(shadow, Gravity.RIGHT);
            mDrawerLayout.invalidate();
        }

        player = new PlayerFragment();
        // The player fragment gets the same launch extras as the screens.
        player.setArguments(intentExtras);
        getFragmentManager().beginTransaction()
                .replace(playerFrame.getId(), player, "PLAYERFRAGMENT").commit();

        // Runs last, after the preferences and the injected service are both set.
        syncCreditCard();
    }

    /**
     * The main menu is inflated only for the store and library screens; other screens get an empty
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (currentPosition == 0 || currentPosition == 1) {
            inflater.inflate(R.menu.main, menu);

        }

        return true;
    }

    @Override
    public void onError(Throwable e) {
        // Failures to get the card are only logged; the stored card JSON is left as it was.
        Log.e(TAG, "ERROR getting card: " + e.getMessage());
        if (e instanceof RetrofitError) {
            ((RetrofitError) e).getBodyAs(NookError.class);
        }
    }

    @Override
    public void onMessageOpen(RichPushMessage message) {
        // The message is marked read before MessageActivity opens.
        message.markRead();
        showMessage(message);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // -1 stands for "no position requested": an intent carrying position 2 switches to the
        // account screen, while one without the extra goes to the default handling.
        int nav = -1;

        if (intent.getExtras() != null) {
            nav = intent.getExtras().getInt(EXTRA_CURRENT_NAV_POSITION, -1);
        }
        if (nav != -1) {
            // displayView hands the fragments getIntent()'s extras, so they must be this intent's.
            setIntent(intent);
            currentPosition = nav;
            displayView(currentPosition);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void onNext(CardWrapper cardWrapper) {
        // The card is stored as JSON in the default preferences, replacing any earlier value under
        // that key.
        Card card = cardWrapper.card;
        Log.d(TAG, "Got card " + card.getLast4());
        Gson gson = new Gson();
        appSharedPrefs.edit().putString("com.bn.nook.audioCARD", gson.toJson(card)).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A search click opens CategoryActivity with a slide transition on API 16 and up, then
        // still falls through to the superclass, whose result is returned; a click the drawer
        // toggle handles returns true at once.
        boolean handled = true;

        if (item.getItemId() == R.id.action_search) {
            Intent launchSearch = new Intent(this, CategoryActivity.class);
            launchSearch.putExtra("com.bn.nook.audio.EXTRA_INITIATE_SEARCH", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivity(launchSearch, ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
            } else {
                startActivity(launchSearch);
            }
        } else if (mDrawerToggle.onOptionsItemSelected(item)) {
            return handled;
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        // Mirrors onResume, so the engines only call back while the activity is in the foreground.
        super.onPause();
        dlEngine.unregister(this);
        pbEngine.unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so a position restored by onRestoreInstanceState or set by
        // onNewIntent is shown here; on first launch it shows the default screen.
        displayView(currentPosition);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing key falls back to the store screen.
        currentPosition = savedInstanceState.getInt(EXTRA_CURRENT_NAV_POSITION, 0);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Listener registration is paired with the unregister calls in onPause.
        dlEngine.register(this);
        pbEngine.register(this);

        try {
            // An engine that has not started, or is neither playing, paused nor preparing, hides
            // the mini player and gives back the action bar and the unlocked drawer; an engine
            // exception also hides it.
            if (!pbEngine.started() || (!pbEngine.isPlaying() && !pbEngine.isPaused() &&
                    !pbEngine.isPreparing())) {
                Log.e(TAG, "HIDING PLAYER!");
                hideMiniPlayer();
                if (!this.getSupportActionBar().isShowing()) {
                    this.getSupportActionBar().show();
                }
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                Log.e(TAG, "SHOWING PLAYER!");
                showMiniPlayer();
            }
        } catch (AudioEngineException e) {
            e.printStackTrace();
            hideMiniPlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onRestoreInstanceState, so the same screen returns after recreation.
        outState.putInt(EXTRA_CURRENT_NAV_POSITION, currentPosition);
    }

    @Override
    public void playbackComplete(String contentId) {
        try {
            // Acts only when the finished chapter is the last one in the content's chapter list,
            // matching both chapter and part: if that last entry is part 2 chapter 14, finishing
            // part 2 chapter 14 collapses the player, and any earlier chapter changes nothing.
            Content content = new ContentUtils().getContent(pbEngine.getCurrentContent(), true);
            Chapter lastChapter = content.chapters.get(content.chapters.size() - 1);
            if (lastChapter.chapterNumber.equals(pbEngine.getCurrentChapter()) && lastChapter.partNumber.equals
                    (pbEngine.getCurrentPart())) {
                collapsePlayer();
                // The 500 ms delay lets the engine settle before updateMiniPlayer reads its state,
                // which then hides the mini player if nothing is playing.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        updateMiniPlayer();
                    }
                }, 500);

            }
        } catch (AudioEngineException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playbackFailed(String contentId, int errorCode, String errorMessage) {

    }

    @Override
    public void playbackPaused(String contentId) {

    }

    @Override
    public void playbackPreparing(String contentId, int partNumber, int chapterNumber) {
        // The engine state is rechecked only while the mini player is hidden.
        if(!miniPlayerVisible()) {
            updateMiniPlayer();
        }
    }

    @Override
    public void playbackProgressUpdate(String contentId, int partNumber, int chapterNumber, int
            duration, int position, int buffered) {

    }

    @Override
    public void playbackStarted(String contentId, Integer partNumber, Integer chapterNumber) {
        Log.d(TAG, "PLAYBACK STARTED and mini player visible is " + (miniPlayerVisible() ? "true" : "false)"));
        // As with playbackPreparing, a visible mini player is left alone.
        if(!miniPlayerVisible()){
            updateMiniPlayer();
        }
    }

    @Override
    public void playbackStopped(String contentId) {

    }

    @Override
    public void playerPlayed() {
        // Stops samples in the store and library screens when the main player starts, so the two
        // do not play together.
        if(storeFragment != null){
            storeFragment.stopSample();
        }
        if (libraryFragment != null) {
            libraryFragment.stopSample();
        }
    }

    public void purchaseFailed(String itemId, String message) {
        // Purchase results go only to the store screen.
        storeFragment.purchaseFailed(itemId, message);

    }

    @Override
    public void purchaseStarted(String itemId, String message) {

    }

    @Override
    public void purchaseSuccess(String itemId, String message, String purchaseToken) {
        storeFragment.purchaseSuccess(itemId,message,purchaseToken);

    }

    @Override
    public void seekComplete(String contentId) {

    }

    /**
     * Titles equal to the first two nav titles get a fixed label prefix. If the title view shows
     * different text, it fades out over 225 ms and back in over another 225 ms (one reverse
     * repeat), and the new text is set by a post at 225 ms, when the view is fully transparent; an
     * unchanged title skips the fade but is still set at 225 ms.
     */
    @Override
    public void setTitle(final CharSequence title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                String displayedTitle = title.toString();
                if (title.toString().equals(navMenuTitles[0]) || title.toString().equals(navMenuTitles[1])) {
                    displayedTitle = ("NOOK ").concat(String.valueOf(title));
                }
                Resources resources = getResources();
                int titleId = resources.getIdentifier("action_bar_title", "id", "android");
                final TextView txvTitle = (TextView)findViewById(titleId);
                if (txvTitle != null && !txvTitle.getText().equals(displayedTitle)){
                    ObjectAnimator titleOut = ObjectAnimator.ofFloat(txvTitle, "alpha",1.0f,0.0f);
                    titleOut.setDuration(225);
                    titleOut.setRepeatCount(1);
                    titleOut.setRepeatMode(ValueAnimator.REVERSE);
                    titleOut.start();
                }

                final String finalDisplayedTitle = displayedTitle;
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        getSupportActionBar().setTitle(finalDisplayedTitle);
                        if (txvTitle != null) {
                            txvTitle.setTextColor(getResources().getColor(R.color.nook_blue));
                        }
                    }
                },225);
            }
        });
    }
}
