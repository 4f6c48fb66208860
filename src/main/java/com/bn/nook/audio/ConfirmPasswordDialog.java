/*
 * A dialog that asks the user to re-enter their password and reports the result to an
 * AuthenticateListener. Pressing confirm swaps the buttons for a spinner and sends the stored
 * email and the typed password through NookService.login, with the dialog itself subscribed as the
 * observer. onNext reports success and dismisses, while onError restores the buttons and shows a
 * message. permittedDetach ties these paths to onDetach, so a dialog that goes away by any other
 * route counts as failed.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bn.nook.api.NookService;
import com.bn.nook.model.LoginRequest;
import com.bn.nook.model.LoginResponse;
import com.bn.nook.model.NookError;

import javax.inject.Inject;

import retrofit.RetrofitError;

import rx.Observer;

public class ConfirmPasswordDialog extends DialogFragment implements Observer<LoginResponse> {
  private static final String TAG = "ConfirmPasswordDialog";
  @Inject
  NookService nookService;
  /**
   * Called with no null check on success, cancel and unpermitted detach, so it must be set before
   * the dialog is shown, as newInstance does.
   */
  public AuthenticateListener listener;
  // Views are bound by ConfirmPasswordDialog$$ViewInjector
  TextView    summary;
  EditText    password;
  ProgressBar indeterminateSpinner;
  Button      confirm;
  Button      cancel;
  TextView    errorMessage;
  CheckBox    showPassword;
  /**
   * Becomes true in onNext, and on cancel once the failure is reported. Any detach while it is
   * false is reported to listener as a failed authentication.
   */
  Boolean         permittedDetach;
  private SharedPreferences appSharedPrefs;


  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    NookAudio.get( getActivity() ).inject( this );
    appSharedPrefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
  }


  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState ) {
    View view = inflater.inflate( R.layout.confirm_password_dialog, container );
    ButterKnife.inject( this, view );
    // Outside taps cannot close the dialog, and any other dismissal without confirm or cancel
    // still reaches onDetach as a failure.
    getDialog().setCanceledOnTouchOutside( false );
    permittedDetach = false;

    showPassword.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged( CompoundButton compoundButton, boolean checked ) {
        // Checked shows the password as plain text, and unchecked masks it again.
        if ( checked ) {
          // show password
          password.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
        } else {
          // hide password
          password.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        }
      }
    } );

    return view;
  }


  @Override
  public void onDetach() {
    super.onDetach();
    // Cancel and onNext both set the flag before dismissing, so this fires only for other
    // dismissals and no result is reported twice.
    if ( !permittedDetach ) {
      listener.authenticationFailed();
    }
  }


  @Override
  public void onStart() {
    super.onStart();

    // Skipped when no activity is attached, since the title string is read from its resources.
    if ( getActivity() != null ) {
      getDialog().setTitle( getActivity().getResources().getString( R.string.sync_verify_dismiss ) );
    }
  }


  /**
   * Success is handled entirely in onNext, so completion needs no action.
   */
  @Override
  public void onCompleted() {

  }


  @Override
  public void onError( Throwable e ) {
    Log.e( TAG, "ERROR authenticating: " + e.getMessage() );
    // Once the dialog is detached there is no activity, and nothing is left to restore or show.
    if ( getActivity() == null ) {
      return;
    }
    // The view changes are posted to the UI thread, and isAdded is checked again inside because
    // the fragment may detach before the runnable runs.
    getActivity().runOnUiThread( new Runnable() {
      @Override
      public void run() {
        if ( isAdded() ) {
          confirm.setVisibility( View.VISIBLE );
          cancel.setVisibility( View.VISIBLE );
          indeterminateSpinner.setVisibility( View.GONE );
        }
      }
    } );
    if ( isAdded() ) {
      RetrofitError retroError = ( RetrofitError ) e;
      if ( retroError.isNetworkError() ) {
        displayMessage( getResources().getString( R.string.error_no_network ) );
      } else {
        // A server failure shows the message from the error body. If the body does not parse to a
        // NookError, only the buttons come back and no message appears.
        NookError error = ( NookError ) retroError.getBodyAs( NookError.class );
        if ( error != null ) {
          displayMessage( error.message );
        }
      }
    }
  }


  @Override
  public void onNext( LoginResponse loginResponse ) {
    // Set before dismissing so that the resulting onDetach does not also report failure.
    permittedDetach = true;
    listener.authenticationSuccess();
    dismissAllowingStateLoss();
  }


  public void buttonPushed( Button button ) {
    InputMethodManager imm = ( InputMethodManager ) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
    // Every button hides the soft keyboard first, and an id other than confirm or cancel does
    // nothing more.
    imm.hideSoftInputFromWindow( summary.getWindowToken(), 0 );
    if ( button.getId() == R.id.confirm ) {
      confirm.setVisibility( View.GONE );
      cancel.setVisibility( View.GONE );
      errorMessage.setVisibility( View.GONE );

      indeterminateSpinner.setVisibility( View.VISIBLE );
      // perform the actual login
      authenticate();
    } else if ( button.getId() == R.id.cancel ) {
      listener.authenticationFailed();
      // Failure was already reported on the line above, so the flag keeps onDetach from reporting
      // it a second time.
      permittedDetach = true;
      dismissAllowingStateLoss();
    }
  }


  private void authenticate() {
    LoginRequest loginRequest = new LoginRequest();
    // appSharedPrefs is loaded in onCreate, so it is ready before any button exists. An absent key
    // sends a null email.
    loginRequest.email = appSharedPrefs.getString( "com.bn.nook.audio.EMAIL", null );
    loginRequest.password = password.getText().toString();
    nookService.login(loginRequest).subscribe(this);
  }


  public static ConfirmPasswordDialog newInstance( AuthenticateListener listener ) {
    ConfirmPasswordDialog confirmPasswordDialog = new ConfirmPasswordDialog();
    confirmPasswordDialog.setListener(listener);
    return confirmPasswordDialog;
  }


  public void setListener( AuthenticateListener listener ) {
    this.listener = listener;
  }


  public boolean isOnline() {
    ConnectivityManager cm = ( ConnectivityManager ) getActivity().getSystemService( Context.CONNECTIVITY_SERVICE );
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if ( ni != null && ni.isConnectedOrConnecting() )
      return true;
    else
      return false;
  }


  public void displayMessage( final String message ) {
    // Posting to the UI thread lets onError call this from whatever thread delivers the error.
    // getActivity must be non-null here, which onError checks first.
    getActivity().runOnUiThread( new Runnable() {
      @Override
      public void run() {
        Log.e( TAG, "Displaying msg: " + message );
        errorMessage.setText( message );
        errorMessage.setVisibility( View.VISIBLE );
      }
    } );
  }

}
