/*
 * Shows a paged list of audiobooks for one category or for a search query, with sorting, buying,
 * sample playback, playing and downloading from the rows. Requests go to nookService on an io
 * thread, and replies return to onNext or onError on the main thread. onNext appends each page to
 * adapter and sets mLastPage. Scrolling to the end calls loadData for the next page, and picking a
 * sort clears the list and restarts at page 1. Row taps reach onClick and are dispatched on each
 * view's action tag. Samples play on a static MediaPlayer driven through mediaThread, which
 * onCreateView starts.
 */
package com.bn.nook.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bn.nook.api.NookService;
import com.bn.nook.model.Category;
import com.bn.nook.model.NookContent;
import com.bn.nook.model.NookError;
import com.bn.nook.model.Promo;
import com.norleno.audioengine.ContentEngine;
import com.norleno.audioengine.DownloadEngine;
import com.norleno.audioengine.DownloadListener;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.google.gson.Gson;
import com.stripe.android.model.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import retrofit.RetrofitError;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CategoryFragment extends Fragment implements View.OnClickListener,
    CardListener, PromoCompleteListener, PurchaseListener, DownloadListener, Observer<Category> {
  /**
   * Set by NookAudio.get(...).inject(this) in onCreateView, after ButterKnife has bound the views,
   * so no request method may run before onCreateView.
   */
  @Inject NookService nookService;
  // Views are bound by CategoryFragment$$ViewInjector
  ListView listView;
  RelativeLayout emptyLayout;
  TextView emptyText;
  ProgressBar emptyProgress;
  Spinner sortSpinner;
  String[] genres;
  String categoryId;
  String accountId;
  String categoryName;
  /**
   * True once a reply held fewer than 10 items; after that, loadData and the scroll listener ask
   * for no further page.
   */
  Boolean mLastPage;
  /**
   * Set by the scroll listener before loadData and cleared by onNext or onError, so a reply must
   * arrive before another page is asked for.
   */
  Boolean isLoading;
  /**
   * 1-based number of the page last requested. loadData increments it first, so the first scroll
   * request after page 1 asks for page 2.
   */
  int page;
  /**
   * Latest request; loadCategoryList and loadSearchList unsubscribe it before replacing it.
   */
  private Subscription subscription;
  private SharedPreferences prefs;
  CategoryAdapter adapter;
  public SearchView searchView;
  /**
   * The scroll listener hides the sort spinner only while this is true, and it starts false.
   */
  Boolean shown = false;
  /**
   * sort and order go with every request; the sort spinner sets both, and its position 0 sets both
   * to null.
   */
  public String bannerTitle, bannerURL, bannerText, sort, order = "asc";
  /**
   * Last query passed to loadSearchList; loadData and refresh reuse it for later pages.
   */
  String searchQuery;

  static final String TAG = CategoryFragment.class.getSimpleName();
  public static final String EXTRA_CATEGORY_ID =
      "com.bn.nook.audio.EXTRA_CATEGORY_ID";
  public static final String EXTRA_CATEGORY_NAME =
      "com.bn.nook.audio.EXTRA_CATEGORY_NAME";
  public static final String EXTRA_CATEGORY_TYPE =
      "com.bn.nook.audio.EXTRA_CATEGORY_TYPE";
  public static final String EXTRA_INITIATE_SEARCH =
      "com.bn.nook.audio.EXTRA_INITIATE_SEARCH";
  public final static String EXTRA_FILTER_ATTR =
      "com.norleno.play.audiofindaway.extra.FILTER_ATTR";
  public final static String EXTRA_SORT_ATTR =
      "com.norleno.play.audiofindaway.extra.SORT_ATTR";
  public final static String EXTRA_SORT_ORDER =
      "com.norleno.play.audiofindaway.extra.SORT_ORDER";
  public final static String EXTRA_FILTER_VALUE =
      "com.norleno.play.audiofindaway.extra.FILTER_VALUE";
  private ContentEngine contentEngine;
  private PlaybackEngine playbackEngine;
  DownloadEngine downloadEngine;
  private String mLast4;
  private String categoryType;
  private String sessionId;
  /**
   * mSalePrice, mContentId, mPromo, mContentTitle and mAuthor are copied from the tapped buy
   * button's tags in onClick and reused by cardAdded, so a purchase can go on after a card is
   * added.
   */
  private Float mSalePrice;
  private String mContentId;
  /**
   * Sample button of the row whose sample was started last, so its icon can go back to play when
   * another sample starts or stopSample runs.
   */
  View sampleButtonView;
  private String mPromo;
  private ConfirmPurchaseDialog mConfirmPurchaseDialog;
  private String mContentTitle;
  private String mAuthor;
  /**
   * Content id of the current sample, or empty when none; onClick compares taps against it to
   * toggle between play and stop.
   */
  public String sampleContentId = "";
  /**
   * Static, so one player is shared by every instance of this fragment; it is created, prepared
   * and started inside runnables on mediaThread.
   */
  static MediaPlayer mMediaPlayer;
  private Handler mediaHandler;
  private HandlerThread mediaThread;
  private int promoLimit;
  private int promoUsed;
  static final CharSequence[] sortAttrs =
      new CharSequence[] { "title", "author" };
  Boolean shouldSearch;

  /**
   * Posts a short toast to the UI thread, so it can be called from any thread; the message is also
   * logged at error level.
   */
  private void displayMessage(final String message) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.e(TAG, "Displaying msg: " + message);

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Clears the list before requesting, so onNext finds an empty adapter and replaces the content
   * instead of appending to rows from the previous sort or query. A request still pending for
   * those is dropped, so its reply is not appended either.
   */
  final void loadCategoryList(final String templateId,
      final Integer pageSize, Integer pageOffset, final String sort, final String order) {
    Log.d(TAG, "Requesting category id " + templateId + " page " + pageOffset
        + " and page size " + pageSize + "and sort \"" + sort + "\"");
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          adapter.setContent(new ArrayList<NookContent>());
          adapter.notifyDataSetChanged();
        }
      });
    }
    if (subscription != null) {
      subscription.unsubscribe();
    }
    // The string stored under the LASSO_KEY preference, or null when unset, is sent first; the
    // reply is delivered to this fragment's onNext or onError on the main thread.
    subscription = nookService
        .getCategory(prefs.getString("com.bn.nook.audio.LASSO_KEY", null), templateId,
            pageOffset, pageSize, sort, order).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).subscribe(CategoryFragment.this);
  }

  /**
   * Requests the next page of 10 for the current mode, reusing searchQuery or categoryId with the
   * current sort and order. onNext appends the reply because the adapter already holds rows.
   * Nothing is sent once mLastPage is true.
   */
  final void loadData() {
    Log.d(TAG, "Last page before? " + mLastPage);
    if (!mLastPage) {
      // Incremented before the call; if the request fails, onError steps page back so the same
      // page is asked for again.
      page++;
      mLastPage = false;
      if (shouldSearch) {
        Log.d(TAG, "Requesting search query " + searchQuery + " page " + page
            + " and page size " + 10 + " and sort \"" + sort + "\"");
        subscription = nookService
            .search(prefs.getString("com.bn.nook.audio.LASSO_KEY", null), searchQuery,
                page, 10, sort, order)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(CategoryFragment.this);
      } else {
        Log.d(
            TAG,
            "Requesting category id " + categoryId + " page " + page
                + " and page size " + 10
                + " and sort \"" + sort + "\"");
        subscription = nookService
            .getCategory(prefs.getString("com.bn.nook.audio.LASSO_KEY", null),
                categoryId, page, 10, sort, order).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(CategoryFragment.this);
      }
    }
    Log.d(TAG, "Last page after? " + mLastPage);
  }

  /**
   * Stops the sample and toasts a failure with the offline sample message. It is called on
   * mediaThread for a player error or when offline, so the toast is posted to the UI thread.
   */
  final void mediaPlayerFailed() {
    // On mediaThread, stopSample runs its stop at once, so a player that is not playing is set to
    // null before playSample reaches its start check.
    stopSample();
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(
              getActivity(),
              "Playback Failed. "
                  + getActivity().getResources().getString(
                      R.string.offline_sample_message), Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * Queues the sample on mediaThread. The runnable pauses the main audiobook if it is playing,
   * records contentId and prepares the player synchronously from sampleURL, which blocks only the
   * media thread.
   */
  private void playSample(final String contentId, final String sampleURL) {
    mediaHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
          }
          // Set each time, as the player made in onCreateView has none.
          mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
              mediaPlayerFailed();
              return true;
            }
          });
          mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          // Pauses the audiobook so both do not play at once.
          if (NookAudio.audioEngine.getPlaybackEngine().isPlaying()) {
            NookAudio.audioEngine.getPlaybackEngine().pause();
          }
          sampleContentId = contentId;
          if (isOnline()) {
            mMediaPlayer.setDataSource(sampleURL);
            mMediaPlayer.prepare();
          } else {
            mediaPlayerFailed();
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Drops the unprepared player, so it is not started below.
          mediaPlayerFailed();
        }
        if (mMediaPlayer != null) {
          mMediaPlayer.start();
        }

      }
    });

  }

  /**
   * Reloads page 1 of the current search or category with the current sort, clearing the list
   * first.
   */
  private void refresh() {
    page = 1;
    if (shouldSearch) {
      loadSearchList(searchQuery, 10, page, sort, order);
    } else {
      loadCategoryList(categoryId, 10, page, sort, order);
    }
  }

  /**
   * Shows AddCardDialog in a child transaction, replacing any copy with the same tag, and only
   * while the fragment is visible. cardAdded, a CardListener callback, continues the purchase with
   * the fields onClick stored.
   */
  private void showAddCardDialog() {
    if (isVisible()) {
      FragmentTransaction ft =
          getChildFragmentManager().beginTransaction();
      Fragment prev =
          getChildFragmentManager().findFragmentByTag(
              AddCardDialog.class.getSimpleName());
      if (prev != null) {
        // The removal is committed on its own, so a new transaction is begun to show the new
        // dialog.
        ft.remove(prev).commit();
        ft =
            getChildFragmentManager().beginTransaction();
      }
      ft.addToBackStack(null);
      AddCardDialog dialogFragment = new AddCardDialog();

      dialogFragment.show(ft, AddCardDialog.class.getSimpleName());
    }
  }

  /**
   * Shows ConfirmPurchaseDialog through the activity's fragment manager, replacing any copy with
   * the same tag. The reference is kept so purchaseFailed and purchaseSuccess can dismiss it.
   * Nothing happens while the fragment is not added.
   */
  private void showConfirmDialog(String contentId, String title,
      String author, String last4, Float price,
      Boolean showFuturePurchaseDialog, String promo) {
    if (isAdded()) {
      // DialogFragment.show() will take care of adding the fragment
      // in a transaction. We also want to remove any currently showing
      // dialog, so make our own transaction and take care of that here.
      FragmentTransaction ft =
          getActivity().getSupportFragmentManager()
              .beginTransaction();
      Fragment prev =
          getActivity().getSupportFragmentManager().findFragmentByTag(
              ConfirmPurchaseDialog.class.getSimpleName());
      if (prev != null) {
        ft.remove(prev).commit();
        ft =
            getActivity().getSupportFragmentManager().beginTransaction();
      }
      ft.addToBackStack(null);
      mConfirmPurchaseDialog =
          ConfirmPurchaseDialog.newInstance(contentId, title,
              author, last4, price, showFuturePurchaseDialog,
              promo);
      mConfirmPurchaseDialog.show(ft,
          ConfirmPurchaseDialog.class.getSimpleName());
    }

  }

  @Override
  public void PromoComplete(String promoString) {
    if (promoString.equals("FREELAUNCHPROMO")) {
      if (categoryType != null
          && categoryType.equals("FREELAUNCHPROMO")
          && getActivity() != null) {
        getActivity().finish();
      } else {
        refresh();
      }
    }
  }

  @Override
  public void cardAdded() {
    if (isAdded()) {
      SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(getActivity());
      Boolean isChecked =
          prefs.getBoolean(
              getResources().getString(
                  R.string.alwaysAsk), true);

      /*
       * pulled from card as part of the prompt.
       */
      mLast4 =
          new Gson().fromJson(
              prefs.getString("com.bn.nook.audioCARD", null), Card.class)
              .getLast4();
      Log.d(TAG, "Got card " + mLast4 + ", price " + mSalePrice
          + ", id " + mContentId + ", title " + mContentTitle);
      if (isChecked) {
        showConfirmDialog(mContentId, mContentTitle, mAuthor, mLast4,
            mSalePrice, true, mPromo);
      } else {
        showConfirmDialog(mContentId, mContentTitle, mAuthor, mLast4,
            mSalePrice, false, mPromo);
      }
    }

  }

  @Override
  public void cardUpdated() {

  }

  @Override
  public void deleteCompleted(String arg0) {

  }

  @Override
  public void deleteFailed(String arg0, Integer arg1, String arg2) {

  }

  @Override
  public void downloadCancelled(String arg0) {

  }

  @Override
  public void downloadComplete(String arg0, Integer arg1, Integer arg2) {

  }

  @Override
  public void downloadFailed(String arg0, Integer arg1, String arg2) {
    displayMessage(arg2);
  }

  @Override
  public void downloadPaused(String arg0) {

  }

  @Override
  public void downloadStarted(String arg0, Integer arg1, Integer arg2) {

  }

  @Override
  public void downloadStatus(String arg0, Long arg1, Long arg2) {

  }

  /**
   * True when an active network exists and is connected or connecting.
   */
  public boolean isOnline() {
    ConnectivityManager cm =
        (ConnectivityManager) getActivity().getSystemService(
            Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

  /**
   * Starts a search at pageOffset and replaces the list; a null query does nothing. The query is
   * stored in LocalyticsEventManager's searchTerm. onClick reports and resets it when a result is
   * opened, and onDestroy reports it with ranking none.
   */
  public void loadSearchList(final String query, final Integer pageSize,
      Integer pageOffset, final String sort, final String order) {
    if (query != null) {
      LocalyticsEventManager.getShared().searchTerm = query;
      InputMethodManager imm =
          (InputMethodManager) getActivity().getSystemService(
              Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
      if (searchView != null) {
        searchView.clearFocus();
      }
      // The empty view shows progress in place of its message until onNext or onError decides what
      // to show.
      emptyText.setVisibility(View.GONE);
      emptyProgress.setVisibility(View.VISIBLE);
      searchQuery = query;
      Log.d(TAG, "Requesting search query " + query + " page " + pageOffset
          + " and page size " + pageSize + " and sort \"" + sort + "\"");

      if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adapter.setContent(new ArrayList<NookContent>());
            adapter.notifyDataSetChanged();
          }
        });
      }

      // Dropping the pending request keeps a late reply for an earlier query or sort from being
      // appended to the new list.
      if (subscription != null) {
        subscription.unsubscribe();
      }
      subscription = nookService
          .search(prefs.getString("com.bn.nook.audio.LASSO_KEY", null), query,
              pageOffset, pageSize, sort, order).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread()).subscribe(CategoryFragment.this);
    }
  }

  /**
   * Adds 72dp of bottom padding to the list while the mini player shows and removes it otherwise.
   * The padding is rounded from 72 × density: at density 2, 144.5 becomes 144 px; at density 1.5,
   * 108.5 becomes 108 px.
   */
  public void miniPlayerVisible(final Boolean visible) {
    if (listView != null && getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Checked again because the activity can be gone by the time the posted runnable runs.
          if (getActivity() != null) {

            if (visible) {
              int pixels = 0;
              float scale =
                  getActivity().getResources().getDisplayMetrics().density;
              pixels = (int) (72 * scale + 0.5f);
              listView.setPadding(listView.getPaddingLeft(),
                  listView.getPaddingTop(), listView.getPaddingRight(),
                  pixels);
            } else {
              listView.setPadding(listView.getPaddingLeft(),
                  listView.getPaddingTop(), listView.getPaddingRight(), 0);
            }
          }
        }
      });


    }
  }

  /**
   * Dispatches on the R.id.action_tag tag, so every view using this listener must carry that
   * tag.
   */
  @Override
  public void onClick(final View v) {
    Log.d(TAG, "View clicked with action tag: "
        + v.getTag(R.id.action_tag));
    if (v.getTag(R.id.action_tag).equals("contentDetails")) {
      int[] screenPosition = new int[2];
      v.getLocationOnScreen(screenPosition);
      // A pending search term means this tap ends a search. It is reported with the row's adapter
      // position as the ranking, or "none" when the id is not in the adapter, then reset so it is
      // reported once.
      if (!LocalyticsEventManager.getShared().searchTerm.equals("")) {
        if (getActivity() != null) {
          HashMap<String, String> searchValues = new HashMap<String, String>();
          searchValues.put("Search Term",
              LocalyticsEventManager.getShared().searchTerm);
          if (adapter.getPosition((String) v.getTag(R.id.contentId_tag)) != -1) {
            searchValues.put("Result ranking selected", Integer.toString(adapter.getPosition((String) v.getTag(R.id.contentId_tag))));
          } else {
            searchValues.put("Result ranking selected", "none");
          }
          ((NookBaseActivity) getActivity()).localyticsSession.tagEvent(
              "Search", searchValues);
          ((NookBaseActivity) getActivity()).localyticsSession.upload();
          LocalyticsEventManager.getShared().resetSearch();
        }
      }
      // Any sample is stopped before leaving for the details screen.
      stopSample();
      Intent i =
          new Intent(getActivity(), DetailsActivity.class);
      i.putExtra("com.bn.nook.audio.EXTRA_CONTENT_ID",
          (String) v.getTag(R.id.contentId_tag));
      i.putExtra("com.bn.nook.audio.SESSION", sessionId);
      i.putExtra("com.bn.nook.audio.ACCOUNT", accountId);
      // The thumbnail's on-screen bounds go to DetailsActivity, and overridePendingTransition(0,
      // 0) turns off the default window animation.
      i.putExtra("com.bn.nook.audio.EXTRA_THUMB_LEFT", screenPosition[0]);
      i.putExtra("com.bn.nook.audio.EXTRA_THUMB_TOP", screenPosition[1]);
      i.putExtra("com.bn.nook.audio.EXTRA_THUMB_WIDTH", v.getWidth());
      i.putExtra("com.bn.nook.audio.EXTRA_THUMB_HEIGHT", v.getHeight());
      startActivity(i);
      getActivity().overridePendingTransition(0, 0);
    } else if (v.getTag(R.id.action_tag).equals("buy")) {
      // With a stored card, the confirmation opens at once; without one, AddCardDialog opens and
      // cardAdded later finishes the purchase from these fields.
      SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(getActivity());
      mContentId = (String) v.getTag(R.id.contentId_tag);
      mContentTitle = (String) v.getTag(R.id.content_name_tag);
      mAuthor = (String) v.getTag(R.id.author_name_tag);
      mSalePrice = (Float) v.getTag(R.id.price_tag);
      mPromo = (String) v.getTag(R.id.media_type_tag);
      final String cardJSON = prefs.getString("com.bn.nook.audioCARD", null);
      if (cardJSON != null) {

        /*
         * pulled from card as part of the prompt.
         */
        mLast4 =
            new Gson().fromJson(prefs.getString("com.bn.nook.audioCARD", null),
                Card.class).getLast4();
        Log.d(TAG, "Need to Purchase book " + v.getTag(R.id.contentId_tag));

        Boolean isChecked =
            prefs.getBoolean(
                getResources().getString(
                    R.string.alwaysAsk), true);
        if (isChecked) {
          showConfirmDialog(mContentId, mContentTitle, mAuthor,
              mLast4, mSalePrice, true, mPromo);
        } else {
          showConfirmDialog(mContentId, mContentTitle, mAuthor,
              mLast4, mSalePrice, false, mPromo);
        }

      } else {
        showAddCardDialog();
      }
    } else if (v.getTag(R.id.action_tag).equals("sample")) {
      // Tapping the sampled row stops it. Tapping another row stops the current sample, resets the
      // old button's icon and plays the new one, and this button becomes sampleButtonView.
      String selectedId = (String) v.getTag(R.id.contentId_tag);
      if (sampleContentId.equals(selectedId)) {
        stopSample();
        v.setBackgroundResource(R.drawable.btn_transparent_play);
      } else {
        if (!sampleContentId.equals("")) {
          stopSample();
          sampleButtonView.setBackgroundResource(R.drawable.btn_transparent_play);
        }
        this.playSample((String) v.getTag(R.id.contentId_tag),
            (String) v.getTag(R.id.sampleUrl_tag));
        v.setBackgroundResource(R.drawable.btn_transparent_pause);
        sampleButtonView = v;
      }
    } else {
      final String selectedId = (String) v.getTag(R.id.contentId_tag);
      SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Resumes when the paused content is the tapped one. Otherwise it plays from the part,
      // chapter and position saved under the id plus LAST_PART_PLAYED, LAST_CHAPTER_PLAYED and
      // LAST_POSITION_PLAYED, each 0 when unsaved.
      if (v.getTag(R.id.action_tag).equals("play")) {
        stopSample();
        try {
          if (playbackEngine.isPaused()
              && playbackEngine.getCurrentContent().equals(selectedId)) {
            playbackEngine.resume();
          } else {
            playbackEngine.play(selectedId,
                prefs.getInt(selectedId + "LAST_PART_PLAYED", 0),
                prefs.getInt(
                    selectedId + "LAST_CHAPTER_PLAYED", 0),
                prefs.getInt(
                    selectedId + "LAST_POSITION_PLAYED", 0));
          }
        } catch (AudioEngineException e) {
          Log.e(TAG, "Exception calling play. " + e.getMessage());
        }
      } else if (v.getTag(R.id.action_tag).equals("pause")) {
        playbackEngine.pause();
      } else if (v.getTag(R.id.action_tag).equals("download")) {
        // At most 2 downloads run at once. With 1 running, the download starts or asks first; with
        // 2 running, an error dialog is shown instead.
        if (downloadEngine.getCurrentDownloads().size() < 2) {
          SharedPreferences sharedPref =
              PreferenceManager.getDefaultSharedPreferences(getActivity());
          // When key_wifi (true by default) is set and Wi-Fi is not connected, a dialog asks
          // first. Its override button hides this button, shows the progress bar held in the
          // id_tag tag and starts the download. The cancel button does nothing.
          Boolean conf = sharedPref.getBoolean(getResources().getString(R.string.key_wifi), true);

          final ConnectivityManager connManager =
              (ConnectivityManager) getActivity().getSystemService(
                  Context.CONNECTIVITY_SERVICE);
          final NetworkInfo wifi =
              connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
          if (conf && !wifi.isConnected()) {
            AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.download_wifi_override,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    ((ProgressBar) v.getTag(R.id.id_tag)).setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    downloadEngine.download(selectedId, null, accountId);
                  }
                });
            builder.setNegativeButton(R.string.download_wifi_cancel,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {}
                });
            builder.setTitle(R.string.conf_download_title);
            builder.setMessage(R.string.conf_download_message);
            builder.create().show();
          } else {
            downloadEngine.download(selectedId, null, accountId);
          }
        } else {
          ErrorDialog errorDialog =
              ErrorDialog
                  .newInstance(
                      "Download Message",
                      "The maximum number (2) of downloads has been reached. Please stop or let one complete before starting a new one.");
          errorDialog.show(getChildFragmentManager(),
              ErrorDialog.class.getSimpleName());
        }
      }
    }
  }

  @Override
  public void onCompleted() {

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs =
        PreferenceManager.getDefaultSharedPreferences(NookAudio
            .getInstance());
    contentEngine = NookAudio.audioEngine.getContentEngine();
    playbackEngine = NookAudio.audioEngine.getPlaybackEngine();
    downloadEngine = NookAudio.audioEngine.getDownloadEngine();
    NookPromoManager.getShared().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v =
        inflater.inflate(R.layout.fragment_category, container, false);
    ButterKnife.inject(this, v);
    NookAudio.get(getActivity()).inject(this);
    mLastPage = false;
    isLoading = false;
    page = 1;

    // The empty layout, with its message and progress, shows whenever the adapter has no rows.
    listView.setEmptyView(emptyLayout);


    genres = getResources().getStringArray(R.array.genres_distinct);

    // accountId is used for downloads and loadContent; both values go with the intent to
    // DetailsActivity.
    sessionId = getArguments().getString("com.bn.nook.audio.SESSION");
    accountId = getArguments().getString("com.bn.nook.audio.ACCOUNT");
    // Adding global margin to account for top navigation

    int navTB = 0;
    TypedValue tv = new TypedValue();
    // Puts the sort spinner under the action bar: 43dp tall, 15dp side margins, and a top margin
    // of action bar height + 10dp. At density 2 with a 112 px bar, that gives an 86 px height and
    // a 132 px top margin.
    if (getActivity().getTheme().resolveAttribute(
        android.R.attr.actionBarSize, tv, true)) {
      float scale = getResources().getDisplayMetrics().density;
      navTB = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
      FrameLayout.LayoutParams params =
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
              (int) (43 * scale));
      params.setMargins((int) (15 * scale),
          navTB + (int) (10 * scale), (int) (15 * scale), 0);
      sortSpinner.setLayoutParams(params);
    }

    if (getActivity() != null) {

      // Starts empty, and onNext fills it.
      adapter = new CategoryAdapter(getActivity(), new ArrayList<NookContent>(), this);
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listView.setAdapter(adapter);
        }
      });
    }
    // A row moved to the scrap heap gets recycle() on its tag when that tag is a
    // StoreCategoryViewHolder.
    listView.setRecyclerListener(new AbsListView.RecyclerListener() {
      @Override
      public void onMovedToScrapHeap(View view) {
        if (view.getTag() instanceof StoreCategoryViewHolder) {
          ((StoreCategoryViewHolder) view.getTag()).recycle();
        }
      }
    });

    // Search mode gets its query later through loadSearchList. Category mode reads the id, name
    // and type from the arguments.
    shouldSearch = getArguments().getBoolean(EXTRA_INITIATE_SEARCH);
    String[] sortOptions = { "Relevance", "Price (Lowest - Highest)", "Price (Highest - Lowest)", "Title (A - Z)", "Title (Z - A)"};
    if (shouldSearch) {
      emptyLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      RelativeLayout.LayoutParams availableLayout =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      // In search mode, the progress sits 55 px below the top of the top-aligned empty layout and
      // stays hidden until a search starts.
      availableLayout.setMargins(0, 55, 0, 0);
      emptyProgress.setLayoutParams(availableLayout);
      emptyProgress.setVisibility(View.GONE);
    } else {
      emptyLayout.setGravity(Gravity.CENTER);
      categoryId = getArguments().getString(EXTRA_CATEGORY_ID);
      categoryName = getArguments().getString(EXTRA_CATEGORY_NAME);
      categoryType = getArguments().getString(EXTRA_CATEGORY_TYPE);
      RelativeLayout.LayoutParams availableLayout =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      availableLayout.setMargins(0, 0, 0, 0);
      emptyProgress.setLayoutParams(availableLayout);
    }

    SortAdapter spinnerAdapter =
        new SortAdapter(getActivity(), sortOptions);
    sortSpinner.setAdapter(spinnerAdapter);

    // Maps positions to sort and order: 0 gives null and null, 1 sale_price asc, 2 sale_price
    // desc, 3 title asc and 4 title desc. Odd positions sort ascending and even ones descending,
    // and every choice restarts at page 1.
    sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        if (pos == 0) {
          sort = null;
        } else if (pos <= 2) {
          sort = "sale_price";
        } else {
          sort = "title";
        }
        if (pos == 0) {
          order = null;
        } else if (pos % 2 == 1) {
          order = "asc";
        } else {
          order = "desc";
        }
        page = 1;
        // Also runs for the spinner's first selection of position 0, which is what requests the
        // first page. In search mode before any query, a null searchQuery makes loadSearchList do
        // nothing.
        if (shouldSearch) {
          loadSearchList(searchQuery, 10, page, sort, order);
        } else {
          loadCategoryList(categoryId, 10, page, sort, order);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {

      }
    });

    // Every player call is meant to go through this thread's handler, and the first player is
    // created on it. onDestroy quits its looper.
    mediaThread = new HandlerThread("MediaPlayer Thread");
    mediaThread.start();
    mediaHandler = new Handler(mediaThread.getLooper());
    mediaHandler.post(new Runnable() {
      @Override
      public void run() {
        mMediaPlayer = new MediaPlayer();
      }
    });

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

      private int lastVisibleItem = 0;

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
        Log.d(TAG, "first: " + firstVisibleItem + " visible: "
            + visibleItemCount + " total: " + totalItemCount);

        // Runs only when rows are present, so an empty list never pages.
        if (adapter != null && adapter.getCount() != 0) {
          // Loads once the last row is visible: rows 0 to 9 visible of 10 gives 0 + 10 >= 10.
          // isLoading blocks a repeat until the reply arrives, and mLastPage blocks any request
          // after the final page.
          if (firstVisibleItem + visibleItemCount >= totalItemCount
              && !isLoading && !mLastPage) {
            Log.d(TAG, "Loading more");
            isLoading = true;
            loadData();
          }

          // Scrolling down moves the spinner up by its screen top plus its height, fully off
          // screen: a top at 200 px and an 86 px height give −286 px. Scrolling up moves it back
          // to 0.
          if (firstVisibleItem > lastVisibleItem) {
            Log.d(TAG, firstVisibleItem + " > " + lastVisibleItem + " hiding");
            if (shown) {
              shown = false;
              int[] location = new int[2];
              sortSpinner.getLocationOnScreen(location);
              sortSpinner
                .animate()
                .translationY(
                    (location[1] + sortSpinner.getLayoutParams().height) * -1)
                .setDuration(400);

            }
          } else if (firstVisibleItem < lastVisibleItem) {
            Log.d(TAG, firstVisibleItem + " < " + lastVisibleItem + " showing");
            if (!shown) {
              shown = true;
              sortSpinner.animate().translationY(0).setDuration(400);
            }

          }
          lastVisibleItem = firstVisibleItem;
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView arg0, int arg1) {
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
        if (searchView != null) {
          searchView.clearFocus();
        }
      }

    });

    return v;
  }

  /**
   * A search still pending when the screen closes is reported with ranking "none". The media
   * thread ends after the stop that onStop posted.
   */
  @Override
  public void onDestroy() {
    NookPromoManager.getShared().unregister(this);
    // Posted, so the media thread quits after the stop already queued (quitSafely needs API 18).
    mediaHandler.post(new Runnable() {
      @Override
      public void run() {
        Looper.myLooper().quit();
      }
    });
    if (!LocalyticsEventManager.getShared().searchTerm.equals("")) {
      if (getActivity() != null) {
        HashMap<String, String> searchValues = new HashMap<String, String>();
        searchValues.put("Search Term",
            LocalyticsEventManager.getShared().searchTerm);
        searchValues.put("Result ranking selected", "none");
        ((NookBaseActivity) getActivity()).localyticsSession.tagEvent(
            "Search", searchValues);
        ((NookBaseActivity) getActivity()).localyticsSession.upload();
        LocalyticsEventManager.getShared().resetSearch();
      }
    }
    super.onDestroy();
  }

  @Override
  public void onError(final Throwable e) {
    // A failed next page is asked for again on the next scroll.
    if (isLoading) {
      page--;
      isLoading = false;
    }

    // e may be null here; the UI step below still casts it.
    if (e != null && e.getMessage() != null) {
      Log.e(TAG, e.getMessage());
    }
    if (e != null) {
      e.printStackTrace();
    }

    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          emptyText.setVisibility(View.VISIBLE);
          emptyProgress.setVisibility(View.GONE);
          // A network failure shows the offline message. Other failures show the message from the
          // error body parsed as NookError, and the text stays unchanged when none parses.
          if (((RetrofitError) e).isNetworkError()) {
            emptyText.setText(R.string.offline_sample_message);
          } else {
            NookError error =
                (NookError) ((RetrofitError) e)
                    .getBodyAs(NookError.class);
            if (error != null) {
              emptyText.setText(error.message);
            }
          }
        }
      });
    }
  }

  @Override
  public void onNext(final Category cat) {
    NookPromoManager.getShared().addPromos(
        cat.promos);
    final List<NookContent> content = cat.content;
    promoLimit = cat.promoLimit;
    promoUsed = cat.promoUsed;
    bannerURL = cat.categoryBannerURL;
    bannerText = cat.categoryBannerText;
    bannerTitle = cat.categoryBannerTitle;
    Log.d(TAG, "Got response for category with SIZE " + content.size());

    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {

          // Runs before the merge below, so it sees the list without this reply; only an empty
          // list plus an empty reply shows the no-results text.
          if (adapter.getContent().size() == 0 && content.size() == 0) {
            if (shouldSearch) {
              emptyText
                  .setText("Sorry, there were no results found for '"
                      + searchQuery + "'.");
            } else {
              emptyText.setText("Sorry, Unable to load " + categoryName
                  + " category.");
            }
            emptyText.setVisibility(View.VISIBLE);
            emptyProgress.setVisibility(View.GONE);
          } else {
            emptyText.setVisibility(View.GONE);
          }
        }
      });

      if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // An empty adapter means a new list, since the loaders clear it first, so the reply
            // replaces it; otherwise the reply is a next page and is appended.
            if (adapter.getContent().size() == 0) {
              adapter.setContent(content);
            } else {
              List<NookContent> newData = adapter.getContent();
              newData.addAll(content);
              adapter.setContent(newData);
            }
            adapter.notifyDataSetChanged();
          }
        });
      }
      // With a banner, the list's top padding equals the action bar height; without one it is
      // twice that, so a 112 px bar gives 112 px or 224 px.
      if (bannerURL != null && !bannerURL.equals("")) {

        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              TypedValue tv = new TypedValue();
              if (getActivity().getTheme().resolveAttribute(
                  android.R.attr.actionBarSize, tv, true)) {
                int navTB = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
                listView.setPadding(listView.getPaddingLeft(), 
                    navTB, listView.getPaddingRight(), listView.getPaddingBottom());
              }
            }
          });
        }

      } else {
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              TypedValue tv = new TypedValue();
              if (getActivity().getTheme().resolveAttribute(
                  android.R.attr.actionBarSize, tv, true)) {
                int navTB = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());

                listView.setPadding(listView.getPaddingLeft(),
                    navTB * 2, listView.getPaddingRight(), listView.getPaddingBottom());
              }
            }
          });
        }
      }
      isLoading = false;
      // A page of fewer than 10 is taken as the last: 7 items set mLastPage. Exactly 10 leave it
      // false, so one more request is sent, which may come back empty.
      if (content.size() < 10) {
        mLastPage = true;
      } else {
        mLastPage = false;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    downloadEngine.unregister(this);

  }

  @Override
  public void onResume() {

    super.onResume();

    InputMethodManager imm =
        (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    if (searchView != null) {
      searchView.clearFocus();
    }
    downloadEngine.register(this);
    try {
      if (playbackEngine.isPlaying() || playbackEngine.isPaused()
          || playbackEngine.isPreparing()) {
        miniPlayerVisible(true);
        ((MiniPlayerActivity) getActivity()).showMiniPlayer();
      } else {
        miniPlayerVisible(false);
        ((MiniPlayerActivity) getActivity()).hideMiniPlayer();
      }
    } catch (AudioEngineException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    stopSample();
  }

  @Override
  public void purchaseFailed(String arg0, String arg1) {
    mConfirmPurchaseDialog.dismiss();
    PurchaseFailedDialog purchaseFailedDialog =
        new PurchaseFailedDialog();
    purchaseFailedDialog.show(getChildFragmentManager(),
        PurchaseFailedDialog.class.getSimpleName());
  }

  @Override
  public void purchaseStarted(String contentId, String contentTitle) {

  }

  @Override
  public void purchaseSuccess(String contentId, String title, final String promo) {

    HashMap<String, String> purchaseValues = new HashMap<String, String>();
    if (shouldSearch) {
      purchaseValues.put("Current Screen", "Search");
    } else {
      purchaseValues.put("Current Screen", categoryName);
    }
    purchaseValues.put("Purchase type", "Buy");
    Content content = adapter.getContent(contentId);
    int pos = adapter.getPosition(contentId);
    if (content != null && pos >=0) {
      if (content.retailIsbn != null) {
        purchaseValues.put("EAN", adapter.getContent(contentId).retailIsbn);
      }
      purchaseValues.put("List Position", Integer.toString(pos));
    }
    ((NookBaseActivity) getActivity()).localyticsSession
        .tagEvent("Purchase", purchaseValues);
    ((NookBaseActivity) getActivity()).localyticsSession.upload();

    contentEngine.loadContent(accountId, null, null);
    if (mConfirmPurchaseDialog != null) {
      mConfirmPurchaseDialog.dismiss();
    }

    // For the free launch promo, a dialog reports how many free titles remain; other purchases
    // only show a toast.
    if (promo != null && promo.equals("FREELAUNCHPROMO")) {
      final Promo p =
          NookPromoManager.getShared().promoForString(promo);
      if (getActivity() != null) {

        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            String message;
            String audiobook;
            if (p.limit == p.used) {
              message =
                  "Thanks again for downloading NOOK Audiobooks, we hope you enjoy your two free titles. Happy listening!";
            } else {
              // Plural unless exactly one remains: limit 2 with 1 used gives "1 more free
              // audiobook", and limit 3 with 1 used gives "2 more free audiobooks".
              if (p.limit - p.used > 1 || p.limit - p.used == 0) {
                audiobook = "audiobooks";
              } else {
                audiobook = "audiobook";
              }
              message =
                  "You can still select " + (p.limit - p.used) + " more free "
                      + audiobook + " from the free launch promotion!";
            }
            ConfirmActionDialog dialog =
                ConfirmActionDialog.newInstance("Promo Redeemed",
                    message, "Okay", new ConfirmationListener() {

                      @Override
                      public void onConfirm() {
                        // The promo is completed once all free titles are used, whichever button
                        // closes the dialog.
                        if (p.limit == p.used) {
                          NookPromoManager.getShared().completePromo(promo);
                        }
                      }

                      @Override
                      public void onDeny() {
                        if (p.limit == p.used) {
                          NookPromoManager.getShared().completePromo(promo);
                        }
                      }
                    });
            dialog.hideCancel();
            dialog.show(getChildFragmentManager(),
                ConfirmActionDialog.class.getSimpleName());
          }
        });
      }
    } else {
      displayMessage(title + " successfully purchased.");
    }

  }

  /**
   * A playing player is stopped and reset so it can be reused. An idle one is dropped, so
   * playSample creates a new one. The player is touched on mediaThread only, so a stop from
   * another thread runs there after a sample still being prepared. The play icon is restored on
   * the UI thread, and sampleContentId is cleared so the next tap plays.
   */
  public void stopSample() {
    if (sampleButtonView != null && getActivity() != null) {

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sampleButtonView.setBackgroundResource(R.drawable.btn_transparent_play);
        }
      });
    }
    Runnable stop = new Runnable() {
      @Override
      public void run() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
          mMediaPlayer.stop();
          mMediaPlayer.reset();
        } else if (mMediaPlayer != null) {
          mMediaPlayer = null;
        }
      }
    };
    // Runs inline when already on mediaThread, as from mediaPlayerFailed inside playSample, or
    // before onCreateView has made the handler.
    if (mediaHandler != null && Looper.myLooper() != mediaHandler.getLooper()) {
      mediaHandler.post(stop);
    } else {
      stop.run();
    }
    // Cleared at once on the calling thread, even when the stop itself is still queued.
    sampleContentId = "";
  }

}
