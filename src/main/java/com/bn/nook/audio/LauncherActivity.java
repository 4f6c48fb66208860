package com.bn.nook.audio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.localytics.android.LocalyticsSession;

public class LauncherActivity extends Activity {

  private final static String TAG = "LauncherActivity";

  /**
   * Optional extra to specify a sub-destination ID, used with startActivity.
   */
  public static final String DESTINATION_ID = "com.bn.nook.audio.DESTINATION_ID";

  // Local session id
  private String sessionId;
  // Account id
  private String accountId;
  // app's shared prefs
  private SharedPreferences appSharedPrefs;
  /**
   * Main screen.
   */
  public  static final int MAIN_DESTINATION_ID = 0;
  /**
   * Inbox
   */
  public  static final int INBOX_DESTINATION_ID = 1;
  /**
   * Details
   */
  public  static final int DETAILS_DESTINATION_ID = 2;

  /**
   * Start the {@link DetailsActivity}.
   * 
   * @param aSession the session id.
   * @param anAccount the account id.
   */
  private void launchDetails(final String aSession, final String anAccount) {
    Intent intent = new Intent(this, DetailsActivity.class);
    // Copies the caller's extras, such as DESTINATION_ID, onto the details intent. The session and
    // account extras are put afterwards, so they win over any extras with the same keys.
    intent.putExtras(this.getIntent().getExtras());
    intent.putExtra("com.bn.nook.audio.SESSION", aSession);
    intent.putExtra("com.bn.nook.audio.ACCOUNT", anAccount);
    // CLEAR_TASK only takes effect together with NEW_TASK. With both set, the new screen starts a
    // fresh task, and Back does not return to this launcher.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.startActivity(intent);
    finish();
  }

  /**
   * Start the {@link LoginActivity}.
   */
  private void launchLogin() {
    Intent intent = new Intent(this, LoginActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.startActivity(intent);
    finish();
  }

  /**
   * Start the {@link MainActivity}.
   * 
   * @param aSession the session id.
   * @param anAccount the account id.
   */
  private void launchMain(final String aSession, final String anAccount) {
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("com.bn.nook.audio.SESSION", aSession);
    intent.putExtra("com.bn.nook.audio.ACCOUNT", anAccount);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.startActivity(intent);
    finish();
  }
  
  // Localytics analytics
  public LocalyticsSession localyticsSession;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Read once per creation, and null when nothing is stored. onResume routes on these cached
    // values, not on a fresh read.
    sessionId = appSharedPrefs.getString("com.bn.nook.audio.SESSION", null);
    accountId = appSharedPrefs.getString("com.bn.nook.audio.ACCOUNT", null);

    // Localytics
    this.localyticsSession = new LocalyticsSession(this.getApplicationContext());
    // Registered on the Application, so the callbacks see every activity's lifecycle, not only
    // this one's.
    getApplication().registerActivityLifecycleCallbacks( new LocalyticsActivityLifecycleCallbacks(this.localyticsSession));
        
    this.localyticsSession.open();  // Starts the session
    this.localyticsSession.upload(); // Uploads the collected data

  }

  @Override
  protected void onResume() {
    // Every branch starts another screen and finishes this one, so the launcher is never left
    // showing.
    super.onResume();
    // If logged in, show the main screen,
    // otherwise have the user login.
    if (sessionId != null && accountId != null) {
      this.launchMain(sessionId, accountId);
    }
    else {
      this.launchLogin();
    }
  }

}
