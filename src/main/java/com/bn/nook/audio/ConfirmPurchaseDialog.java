/*
 * Shows a modal confirmation before buying or claiming an audiobook, and can require the account
 * password first. newInstance packs the arguments into a Bundle, onCreate unpacks them, and
 * onCreateView builds the summary text and hides the password controls when no password is needed.
 * Pressing confirm hides the buttons behind a spinner and either buys at once or logs in first.
 * The dialog itself observes the login, so onNext goes on to the purchase and onError restores the
 * buttons and shows a message. On detach, a checked "do not ask again" box is saved to shared
 * preferences according to whether login succeeded.
 */
package com.bn.nook.audio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bn.nook.api.NookService;
import com.bn.nook.model.LoginRequest;
import com.bn.nook.model.LoginResponse;
import com.bn.nook.model.NookError;
import com.bn.nook.model.Promo;

import java.text.NumberFormat;
import java.util.Locale;

import javax.inject.Inject;

import retrofit.RetrofitError;

import rx.Observer;

public class ConfirmPurchaseDialog extends DialogFragment implements Observer<LoginResponse> {
  private static final String TAG = "ConfirmPurchaseDialog";

  @Inject NookService nookService;
  @InjectView(R.id.summary) TextView summary;
  @InjectView(R.id.password) EditText password;
  @InjectView(R.id.showPassword) CheckBox showPassword;
  @InjectView(R.id.doNotAskAgain) CheckBox doNotAskAgain;
  @InjectView(R.id.indeterminateSpinner) ProgressBar indeterminateSpinner;
  @InjectView(R.id.confirm) Button confirm;
  @InjectView(R.id.cancel) Button cancel;
  @InjectView(R.id.errorMessage) TextView errorMessage;

  /**
   * Set only by a successful login in onNext; onDetach reads it together with dontAskAgain to
   * choose which preference value to store.
   */
  private Boolean authenticateSuccess = false;
  /**
   * Stays null until onCreate reads the argument, and buttonPushed, onCreateView and onStart all
   * unbox it, so they rely on onCreate having run first.
   */
  private Boolean confirmPassword;

  String mContentId;
  String mTitle;
  String mAuthor;
  Float mPrice;
  String mLast4;
  private NumberFormat formatter;
  private SharedPreferences appSharedPrefs;
  /**
   * Key passed to NookPromoManager to look up a promo; a null promo falls back to the plain
   * purchase wording.
   */
  String promoType;
  Boolean dontAskAgain = false;

  /**
   * Every value travels through the fragment arguments, so it survives recreation; price and
   * confirm are unboxed by putFloat and putBoolean, so passing null for either one throws.
   */
  public static ConfirmPurchaseDialog newInstance(String contentId, String title, String author, String last4, Float price, Boolean confirm, String promo) {
    ConfirmPurchaseDialog dialog = new ConfirmPurchaseDialog();

    Bundle args = new Bundle();
    args.putString("contentId", contentId);
    args.putString("title", title);
    args.putString("author", author);
    args.putString("last4", last4);
    args.putFloat("price", price);
    args.putBoolean("confirm", confirm);
    args.putString("promoType", promo);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Reads the saved email and the typed password, then subscribes this dialog as the observer, so
   * the result arrives in onNext or onError.
   */
  private void authenticate() {
    LoginRequest loginRequest = new LoginRequest();
    loginRequest.email = appSharedPrefs.getString("com.bn.nook.audio.EMAIL", null);
    loginRequest.password = password.getText().toString();
    nookService.login(loginRequest).subscribe(this);
  }

  /**
   * The hosting activity must implement PurchaseListener or the cast throws; once the dialog is
   * detached, nothing is bought.
   */
  private void purchase() {
    // call back to the activity to start the purchase process
    if(getActivity() != null) {
      NookPurchaser purchaser = new NookPurchaser(getActivity(), (PurchaseListener) getActivity(), mPrice, mLast4, mContentId, mTitle);
      purchaser.purchase();
    }
  }

  /**
   * Hides both buttons and any old error before the request starts, so confirm cannot be pressed
   * twice while a request is pending.
   */
  public void buttonPushed(Button button) {
    if(button.getId() == R.id.confirm) {
      confirm.setVisibility(View.GONE);
      cancel.setVisibility(View.GONE);
      errorMessage.setVisibility(View.GONE);
      indeterminateSpinner.setVisibility(View.VISIBLE);
      if(confirmPassword) {
        authenticate();
      } else {
        purchase();
      }
    } else if(button.getId() == R.id.cancel) {
      // Uses the dismiss that tolerates state loss, so cancel still works after the activity has
      // saved its state.
      dismissAllowingStateLoss();
    }
  }

  // Shows the message on the UI thread and hides the spinner
  public void displayMessage(final String message) {
    // Callers may be off the UI thread, for example the login observer, so the view changes are
    // posted to it; getActivity must not be null here.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.e(TAG, "Displaying msg: " + message);
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
        indeterminateSpinner.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Field injection happens on attach, before onCreate, so nookService is ready by the time
    // confirm can be pressed.
    NookAudio.get(activity).inject(this);
  }

  @Override
  public void onCompleted() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContentId = getArguments().getString("contentId");
    mTitle = getArguments().getString("title");
    mAuthor = getArguments().getString("author");
    // getFloat returns 0 when the key is missing, and onCreateView then treats the item as free.
    mPrice = getArguments().getFloat("price");
    mLast4 = getArguments().getString("last4");
    confirmPassword = getArguments().getBoolean("confirm");
    promoType = getArguments().getString("promoType");

    // Prices are always formatted as US dollars whatever the device locale, so 14.95 shows as
    // $14.95.
    formatter = NumberFormat.getCurrencyInstance(Locale.US);
    appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_confirm_purchase, container);
    ButterKnife.inject(this, view);
    getDialog().setCanceledOnTouchOutside(false);

    if(confirmPassword) {
      Promo promo = NookPromoManager.getShared().promoForString(promoType);
      if(promo != null && promo.type.equals("FREELAUNCHPROMO")) {
        // When one use is left, for example used 2 with limit 3, the wording calls this the final
        // free title; otherwise it names the limit.
        if(promo.used == promo.limit - 1) {
          summary.setText("Please enter your NOOK account password to select '" + mTitle + "' by " + mAuthor +  " as your final free launch audiobook.");
        }  else {
          summary.setText("Please enter your NOOK account password to select '" + mTitle + "' by " + mAuthor + " as one of your " + promo.limit + " free launch audiobooks.");
        }
      } else {
        // Unboxes mPrice and compares it exactly to zero, so only a price of exactly 0.0 reads as
        // Free.
        if (mPrice == 0) { // free but confirm password
          summary.setText("Please enter your NOOK account password to confirm your purchase of '" + mTitle + "' for Free");
        } else {
          summary.setText("Please enter your NOOK account password to confirm your purchase of '" + mTitle + "' for " + formatter.format(mPrice) + " with card ending in " + mLast4);
        }
      }
      showPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            // show password
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
          } else {
            // hide password
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
          }
        }
      });
    } else {
      Promo promo = NookPromoManager.getShared().promoForString(promoType);
      if(promo != null && promo.type.equals("FREELAUNCHPROMO")) {
        if(promo.used == promo.limit - 1) {
          summary.setText("Are you sure you want to select '" + mTitle + "' by " + mAuthor +  " as your final free launch audiobook?");
        }  else {
          summary.setText("Are you sure you want to select '" + mTitle + "' by " + mAuthor + " as one of your " + promo.limit + " free launch audiobooks?");
        }
      } else {
        if (mPrice == 0) { // no confirm no password, but need the dialog
          summary.setText("Please confirm your purchase of '" + mTitle + "' for Free");
        } else {
          summary.setText("Please confirm your purchase of '" + mTitle + "' for " + formatter.format(mPrice) + " with card ending in " + mLast4);
        }
      }
      // Without password confirmation, the password field, its toggle and the do-not-ask box are
      // all hidden, so dontAskAgain stays false.
      password.setVisibility(View.GONE);
      showPassword.setVisibility(View.GONE);
      doNotAskAgain.setVisibility(View.GONE);
    }

    // Keeps the box state in a field so that onDetach can read it without touching the view.
    doNotAskAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (doNotAskAgain.isChecked()) {
          dontAskAgain = true;
        } else {
          dontAskAgain = false;
        }
      }
    });

    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Acts only when the box was checked: a failed or skipped login stores true under the
    // alwaysAsk key, and a successful one stores false. An unchecked box leaves the preference as
    // it was.
    if (dontAskAgain && !authenticateSuccess) {
      appSharedPrefs.edit().putBoolean(getResources().getString(R.string.alwaysAsk), true).apply();
    } else if (dontAskAgain && authenticateSuccess) {
      appSharedPrefs.edit().putBoolean(getResources().getString(R.string.alwaysAsk), false).apply();
    }
  }

  @Override
  public void onError(final Throwable e) {
    Log.e(TAG, "ERROR authenticating: " + e.getMessage());
    // Once the dialog is detached, for example after back, there is no activity and nothing to show.
    if (getActivity() == null) {
      return;
    }
    // Restores the buttons even when no message follows, for example when the error body does not
    // parse into a NookError.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isAdded()) {
          confirm.setVisibility(View.VISIBLE);
          cancel.setVisibility(View.VISIBLE);
          indeterminateSpinner.setVisibility(View.GONE);
        }
      }
    });
    if (isAdded()) {

      // Treats the error as a RetrofitError. A network failure gets a generic string; a server
      // error shows the mismatch text or the server's own message.
      if (((RetrofitError) e).isNetworkError()) {
        displayMessage(getResources().getString(R.string.error_network));
      } else {
        NookError nookError = (NookError) ((RetrofitError) e).getBodyAs(NookError.class);
        if (nookError != null) {
          if (nookError.code.equals("lasso_email_password_mismatch")) {
            displayMessage("Incorrect password, please re-enter.");
          } else {
            displayMessage(nookError.message);
          }
        }
      }
    }
  }

  @Override
  public void onNext(LoginResponse loginResponse) {
    // Set before purchasing so that onDetach can tell a completed login from an abandoned one.
    authenticateSuccess = true;
    purchase();
  }

  @Override
  public void onStart() {
    super.onStart();
    if (getDialog() != null) {
      // The title follows the same password flag as the summary text.
      if(confirmPassword) {
        getDialog().setTitle("Enter Your NOOK Password");
      } else {
        getDialog().setTitle("Confirm Your Purchase");
      }
    }
  }

  /**
   * Called when the purchase fails. It shows the error and, like onError, brings back the buttons
   * so the user can retry or cancel.
   */
  public void purchaseFailed(final String error) {
    displayMessage(error);
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(isAdded()) {
          confirm.setVisibility(View.VISIBLE);
          cancel.setVisibility(View.VISIBLE);
          indeterminateSpinner.setVisibility(View.GONE);
        }
      }
    });
  }
}
