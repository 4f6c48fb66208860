/*
 * Collects the card fields, checks them on the device, turns them into a Stripe token and sends
 * that token with the stored account key and email to NookService.createCard, with the dialog
 * itself as the Observer of the result. The result comes back through onNext or onError, which may
 * run off the UI thread, so every change to the views goes through runOnUiThread and is skipped
 * once the fragment is detached. showProgress disables Save while a request is out, and
 * displayMessage shows whichever error comes back.
 */
package com.bn.nook.audio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.nook.api.NookService;
import com.bn.nook.model.CardWrapper;
import com.bn.nook.model.NookError;
import com.google.gson.Gson;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import javax.inject.Inject;

import retrofit.RetrofitError;

import rx.Observer;

/**
 * Card form: the card is turned into a Stripe token, which is saved on the account with
 * createCard. The saved card is cached as JSON under "com.bn.nook.audioCARD" before the activity,
 * a CardListener, is told, because its fragments read the cache at once.
 */
public class AddCardDialog extends DialogFragment implements Observer<CardWrapper> {
    private static final String TAG = "AddCardDialog";
    /**
     * Only whether a value exists under this key matters to haveCard; it picks the dialog title
     * and whether the listener hears cardAdded or cardUpdated.
     */
    private static final String CARD_KEY = "com.bn.nook.audioCARD";

    /**
     * Null until onCreate injects it, so saveCard can only run after onCreate.
     */
    @Inject
    NookService nookService;

    EditText name;
    EditText number;
    EditText expMonth;
    EditText expYear;
    EditText cvc;
    TextView errorMessage;
    ProgressBar progress;
    Button save;
    Button cancel;

    private SharedPreferences appSharedPrefs;

    public static AddCardDialog newInstance() {
        return new AddCardDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NookAudio.get(getActivity()).inject(this);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_card_dialog, container, false);
        name = (EditText) view.findViewById(R.id.card_name);
        number = (EditText) view.findViewById(R.id.card_number);
        expMonth = (EditText) view.findViewById(R.id.card_exp_month);
        expYear = (EditText) view.findViewById(R.id.card_exp_year);
        cvc = (EditText) view.findViewById(R.id.card_cvc);
        errorMessage = (TextView) view.findViewById(R.id.card_error);
        progress = (ProgressBar) view.findViewById(R.id.card_progress);
        save = (Button) view.findViewById(R.id.card_save);
        cancel = (Button) view.findViewById(R.id.card_cancel);

        // A cached card means the user is replacing one, so the edit title is shown.
        getDialog().setTitle(haveCard() ? R.string.editCard : R.string.addCardTitle);
        // Keeps a tap outside from discarding typed card details; Cancel or back still closes the
        // dialog.
        getDialog().setCanceledOnTouchOutside(false);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCard();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss avoids an exception if the activity has already saved its
                // state.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    private boolean haveCard() {
        return appSharedPrefs.getString(CARD_KEY, null) != null;
    }

    /**
     * Checks the form, then asks Stripe for a token; the token is sent to the account.
     */
    final void saveCard() {
        // Hides the error from any earlier attempt before this one is checked.
        errorMessage.setVisibility(View.GONE);
        // parseNumber gives null for a blank or non-numeric month or year, so bad input reaches
        // Card as null instead of throwing here.
        Card card = new Card(number.getText().toString(), parseNumber(expMonth), parseNumber(expYear),
                cvc.getText().toString(), name.getText().toString());
        // A name of only spaces counts as empty; either failure stops here before any network
        // call.
        if (name.getText().toString().trim().length() == 0 || !card.validateCard()) {
            displayMessage(getString(R.string.card_invalid));
            return;
        }
        // Save stays disabled until onError turns progress off; on success the dialog closes
        // instead.
        showProgress(true);
        new Stripe(getString(R.string.stripe_publishable_key)).createToken(card, new CreditCardTokenCallback() {
            @Override
            public void onSuccess(Token token) {
                // The key and email come from default preferences and are passed as stored, even
                // if null; subscribing the dialog routes the server's answer to onNext or onError.
                nookService.createCard(appSharedPrefs.getString("com.bn.nook.audio.LASSO_KEY", null),
                        appSharedPrefs.getString("com.bn.nook.audio.EMAIL", null), token)
                        .subscribe(AddCardDialog.this);
            }

            @Override
            public void onError(Exception error) {
                showProgress(false);
                displayMessage(error.getMessage());
            }
        });
    }

    /**
     * Example: " 7 " trims to 7, while "" or "ab" throws NumberFormatException and yields null.
     */
    private static Integer parseNumber(EditText field) {
        try {
            return Integer.valueOf(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Success is handled in onNext, so nothing is left to do here.
     */
    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "ERROR saving card: " + e.getMessage());
        String message = getString(R.string.settings_text_card_error);
        // The generic text is replaced only for a non-network RetrofitError whose body parses as
        // NookError with a message; a timeout, for example, keeps the generic text.
        if (e instanceof RetrofitError && !((RetrofitError) e).isNetworkError()) {
            NookError error = (NookError) ((RetrofitError) e).getBodyAs(NookError.class);
            if (error != null && error.message != null) {
                message = error.message;
            }
        }
        showProgress(false);
        displayMessage(message);
    }

    /**
     * The card is cached, then on the UI thread the dialog closes before the listener is told, so
     * closing it does not pop a dialog that the listener shows on the same back stack.
     */
    @Override
    public void onNext(CardWrapper cardWrapper) {
        // Read before the cache is written, otherwise it would always be true and cardAdded would
        // never be sent.
        final boolean hadCard = haveCard();
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the listener's reads already see the new card.
        appSharedPrefs.edit().putString(CARD_KEY, new Gson().toJson(cardWrapper.card)).apply();
        // Once detached, the card stays cached but no listener is told.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
                // The activity must implement CardListener or this cast throws; getActivity is
                // read again because the fragment may have detached before this ran.
                CardListener listener = (CardListener) getActivity();
                if (listener != null) {
                    if (hadCard) {
                        listener.cardUpdated();
                    } else {
                        listener.cardAdded();
                    }
                }
            }
        });
    }

    private void showProgress(final boolean show) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // By the time this runs the fragment may be detached and its views gone, so
                // nothing is touched then.
                if (isAdded()) {
                    progress.setVisibility(show ? View.VISIBLE : View.GONE);
                    save.setEnabled(!show);
                }
            }
        });
    }

    private void displayMessage(final String message) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    errorMessage.setText(message);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
