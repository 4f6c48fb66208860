/*
 * Settings screen that shows the signed-in email and the saved payment card, lets the user add,
 * edit or delete the card, and logs out. The card is cached as Gson JSON in the default shared
 * preferences, and showCard, hideCard and the add-or-delete button are always redrawn from that
 * cache. Server calls on NookService report back to this fragment as an Rx Observer: onNext
 * rewrites the cache and onError restores the screen from it, both posting their UI work to the
 * main thread. onActivityCreated must run before the other methods, since it injects the service,
 * loads the preferences and fetches the audio engines.
 */
package com.bn.nook.audio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bn.nook.api.NookService;
import com.bn.nook.model.CardWrapper;
import com.bn.nook.model.NookError;
import com.norleno.audioengine.DownloadEngine;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.google.gson.Gson;
import com.stripe.android.model.Card;
import com.urbanairship.push.PushManager;

import java.util.Set;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;

public class AccountFragment extends Fragment implements View.OnClickListener, CardListener, Observer<Object> {

    private static final String TAG = "AccountFragment";

    // Views are bound by AccountFragment$$ViewInjector
    Button logout;
    Button addDeleteCard;
    Button editCard;
    TextView usernameField;
    RelativeLayout creditCardDetails;
    TextView mCardName;
    TextView mCardLast4;
    TextView mCardExpiration;
    View cardBottomRule;
    TextView cardError;
    ScrollView scrollView;

    @Inject NookService nookService;

    SharedPreferences appSharedPrefs;

    /**
     * Equal to PREFIX + "CARD", the preferences key under which the card JSON is kept.
     */
    public static final String EXTRA_CARD="com.bn.nook.audioCARD";
    private static final String PREFIX = "com.bn.nook.audio";
    /**
     * Marks that a delete request is outstanding, so onError knows to show a dialog; set by
     * deleteCard and cleared in onActivityCreated and at the end of onError.
     */
    private boolean deleting;
    /**
     * Both engines are assigned at the end of onActivityCreated, and logout relies on that having
     * happened.
     */
    private PlaybackEngine pbEngine;
    private DownloadEngine dlEngine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // The bound view fields stay null until this call.
        ButterKnife.inject(this, view);

        return view;
    }

    /**
     * Stops playback and downloads, drops the signed-in push tag, wipes all preferences and opens
     * LoginActivity, then finishes the current activity.
     */
    public void logout() {

        NotificationManager nm = (NotificationManager)getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
        nm.cancelAll();

        try {
            // Playback is stopped only when it is playing or paused; if stopping fails, the trace
            // is printed and logout goes on.
            if (pbEngine.isPlaying() || pbEngine.isPaused())
                pbEngine.stop();
        } catch (AudioEngineException e) {
            e.printStackTrace();
        }
        NookAudio.audioEngine.getContentEngine().stopLoadingContent();
        dlEngine.cancelAll();
        dlEngine.deleteAll();
        NookAudio.getInstance().restartEngines();

        // The tag set is read, edited and written back, so any other tags stay in place.
        Set<String> existingTags = PushManager.shared().preferences.getTags();
        existingTags.remove("NookSignedIn");
        PushManager.shared().setTags(existingTags);

        // Clearing everything also removes the cached card and the LASSO_KEY and EMAIL values that
        // the service calls read.
        appSharedPrefs.edit().clear().apply();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // CLEAR_TOP drops any activities above an existing LoginActivity, and the finish call
        // below closes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Switches the UI to the "add" state before the server answers; if the delete fails, onNext or
     * onError brings the card back.
     */
    final void deleteCard() {
        hideCard();
        showButton(getActivity().getResources().getString(R.string.settings_text_card_add));
        // Sends the stored LASSO_KEY, which is null if absent, and the email, which defaults to
        // "Not Logged In"; this fragment observes the result.
        nookService.deleteCard(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY", null),appSharedPrefs.getString("com.bn.nook.audio.EMAIL",
                "Not Logged In")).subscribe(this);
        deleting = true;
    }

    /**
     * Does nothing unless the fragment is visible, and removes any earlier dialog with the
     * AddCardDialog tag first so a second one is not stacked on it.
     */
    private void showAddCardDialog() {
        if (isVisible()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Fragment prev = getChildFragmentManager().findFragmentByTag(AddCardDialog.class.getSimpleName());
            if (prev != null) {
                ft.remove(prev).commit();
                ft = getChildFragmentManager().beginTransaction();
            }
            ft.addToBackStack(null);

            // Create Add Card Dialog
            AddCardDialog.newInstance().show(getChildFragmentManager(), AddCardDialog.class.getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must come before any use of nookService, which stays null until the graph injects it.
        NookAudio.get(getActivity()).inject(this);

        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The first paint uses the cached card, and the getCard call below then refreshes it from
        // the server.
        if (haveCard()) {
            showCard();
            showButton(getActivity().getResources().getString(R.string.settings_text_card_delete));
        } else {
            hideCard();
            showButton(getActivity().getResources().getString(R.string.settings_text_card_add));
        }
        deleting = false;

        // PREFIX + ".EMAIL" is "com.bn.nook.audio.EMAIL", the same key read literally below; with
        // no stored email, the server is not asked.
        if (appSharedPrefs.contains(PREFIX + ".EMAIL")) {
            usernameField.setText(appSharedPrefs.getString(PREFIX + ".EMAIL", "Not Logged In"));
            nookService.getCard(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY", null),appSharedPrefs.getString("com.bn.nook.audio.EMAIL",
                    "Not Logged In")).subscribe(this);
        }

        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);


        // Replaces the listener the view injector put on logout, so logout clicks now go to
        // onClick.
        logout.setOnClickListener(this);
        dlEngine = NookAudio.audioEngine.getDownloadEngine();
        pbEngine = NookAudio.audioEngine.getPlaybackEngine();
    }

    /**
     * Any earlier card error is hidden first. The add/delete button's action is chosen by its
     * current label, which showButton sets: the "add" label opens the add dialog, and the "delete"
     * label asks for confirmation.
     */
    public void buttonPushed(Button button) {
        cardError.setVisibility(View.GONE);
        if (button.getId() == R.id.logout) {
            logout();
        } else if ((button.getId() == R.id.addDeleteCard) && button.getText().toString().equals(getString(R.string.settings_text_card_add))) {
            showAddCardDialog();
        } else if ((button.getId() == R.id.addDeleteCard) && button.getText().toString().equals(getString(R.string.settings_text_card_delete))) {
            // Ask if we should remove the card
            if (getActivity() != null && appSharedPrefs.getString(PREFIX + "CARD", null) != null) {

                Card card = new Gson().fromJson(appSharedPrefs.getString(PREFIX + "CARD", null), Card.class);
                ConfirmActionDialog.newInstance(getActivity().getResources().getString(R.string.settings_title_dialog_confirm_delete), String.format(getActivity().getResources().getString(R.string.settings_msg_dialog_confirm_delete), card.getLast4()),
                        getActivity().getResources().getString(R.string.settings_text_card_delete), new ConfirmationListener() {
                            @Override
                            public void onConfirm() {
                                // Only confirming deletes the card; denying leaves it and the
                                // screen as they are.
                                deleteCard();
                            }

                            @Override
                            public void onDeny() {
                            }
                        }).show(getChildFragmentManager(), ConfirmActionDialog.class.getSimpleName());
            }
        } else if (button.getId() == R.id.editCard) {
            showAddCardDialog();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the logout view is handled, since it is the only view given this listener.
        if (view.getId() == logout.getId()) {
            logout();
        }
    }

    /**
     * With no cached JSON, nothing is shown or changed. Otherwise the type and last four digits
     * are joined by " - ", and the month and year by "/", without zero padding.
     */
    final void showCard() {
        Gson gson = new Gson();
        String cardJson = appSharedPrefs.getString(PREFIX + "CARD", null);
        if (cardJson != null) {
            Card card = gson.fromJson(cardJson, Card.class);

            mCardName.setText(card.getName());
            mCardLast4.setText(card.getType() + " - " + card.getLast4());
            mCardExpiration.setText(card.getExpMonth() + "/" + card.getExpYear());

            creditCardDetails.setVisibility(View.VISIBLE);
            cardBottomRule.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the details block and its rule line, so no empty separator is left behind.
     */
    final void hideCard() {
        creditCardDetails.setVisibility(View.GONE);
        cardBottomRule.setVisibility(View.GONE);
    }

    final void showButton(String title) {
        addDeleteCard.setText(title);
        addDeleteCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void cardAdded() {
        // The callback may arrive off the main thread, so the redraw from the cached card is
        // posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCard();
                showButton(getActivity().getResources().getString(R.string.settings_text_card_delete));
            }
        });
    }

    @Override
    public void cardUpdated() {
        // Fetches the card again instead of reading the cache; the new card comes back through
        // onNext.
        nookService.getCard(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY", null),appSharedPrefs.getString("com.bn.nook.audio.EMAIL",
                "Not Logged In")).subscribe(this);
    }

    /**
     * True whenever any card JSON string is cached, whatever its content.
     */
    final boolean haveCard() {
        return (appSharedPrefs.getString(PREFIX + "CARD", null) != null);
    }

    @Override
    public void onCompleted() {
        // Empty, we do this because Rx requires it.
    }

    @Override
    public void onError(Throwable e) {
        // The screen is redrawn from the cache, which a failed delete leaves in place, so the card
        // hidden by deleteCard reappears.
        Log.e(TAG, "Error getting card: " + e.getLocalizedMessage());
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        if (haveCard()) {
                            showCard();
                            showButton(getActivity().getResources().getString(R.string.settings_text_card_delete));
                        } else {
                            hideCard();
                            showButton(getActivity().getResources().getString(R.string.settings_text_card_add));
                        }
                    }
                }
            });
        }
        // Show a dialog if this was a request to delete a card.
        if (deleting) {
            String errorMsg;
            // Network failures get a fixed text. Otherwise the message from a NookError body is
            // used when the response parses into one, and if not, the exception's own message.
            if ((e instanceof RetrofitError) && ((RetrofitError) e).isNetworkError()) {
                errorMsg = "There was a networking error trying to delete your card. Please check your network connection and try again.";
            } else {
                NookError errorVal = (e instanceof RetrofitError)
                        ? (NookError) ((RetrofitError) e).getBodyAs(NookError.class) : null;

                if (errorVal!=null) {
                    errorMsg = errorVal.message;
                } else {
                    errorMsg = e.getMessage();
                }
            }
            // Shown on the UI thread, and only while the fragment is resumed: a detached fragment or
            // a saved state cannot take the dialog.
            final String message = errorMsg;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        ErrorDialog.newInstance("An Error Occurred", message).show(getChildFragmentManager(), ErrorDialog.class.getSimpleName());
                    }
                }
            });
        }
        // Reset after every error, so a later error shows a dialog only if deleteCard has set the
        // flag again.
        deleting=false;
    }

    @Override
    public void onNext(Object result) {
        // The result kind is told apart by type: a CardWrapper comes from getCard, and any other
        // result is handled as the Response to deleteCard.
        if (result instanceof CardWrapper){
            CardWrapper cardW = (CardWrapper) result;
            new StringBuilder("Got card ").append(cardW.card.getLast4());
            Gson gson = new Gson();
            new StringBuilder("Got CARD back from server. JSON is ").append(gson.toJson(cardW.card));
            // apply writes to disk in the background but updates the in-memory value at once, so
            // the showCard call posted below reads the new card.
            appSharedPrefs.edit().putString(PREFIX + "CARD", gson.toJson(cardW.card)).apply();
            // Posted through the main looper, since the fragment may have no activity by now.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showCard();
                        showButton(getActivity().getResources().getString(R.string.settings_text_card_delete));
                    }
                }
            });

        }else {
            final Response response = (Response) result;
            // The cached card is dropped on success even when the fragment has been left.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Delete card succeeded
                    if (response.getStatus() == 200) {
                        // commit writes synchronously on the main thread, unlike the apply calls
                        // elsewhere in this class.
                        appSharedPrefs.edit().remove(PREFIX + "CARD").commit();
                        if (isAdded()) {
                            hideCard();
                            showButton(getActivity().getResources().getString(R.string.settings_text_card_add));
                        }
                    } else {
                        if (isAdded()) {
                            showCard();
                            showButton(getActivity().getResources().getString(R.string.settings_text_card_delete));
                            cardError.setText(getString(R.string.settings_text_card_error));
                            cardError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds 72 dp of bottom padding to the scroll view while the mini player is visible and removes
     * it otherwise. It returns early when the views are not bound or the fragment has no activity.
     */
    public void miniPlayerVisible(final Boolean visible) {
        if (scrollView == null || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    // Converts 72 dp to pixels, rounded to the nearest pixel: a density of 2.0
                    // gives 144.5, cast to 144, and a density of 1.5 gives 108.5, cast to 108.
                    int bottomPadding = (int) (72 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
                    scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), bottomPadding);
                } else {
                    scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
                }
            }
        });
    }
}
