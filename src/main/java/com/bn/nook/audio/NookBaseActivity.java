package com.bn.nook.audio;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.localytics.android.LocalyticsSession;

/**
 * Base of the app's screens: an appcompat activity that opens a Localytics session when created,
 * which screens and their fragments tag events on.
 */
public abstract class NookBaseActivity extends ActionBarActivity {

    // Localytics analytics
    public LocalyticsSession localyticsSession;
    private LocalyticsActivityLifecycleCallbacks localyticsCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Localytics
        this.localyticsSession = new LocalyticsSession(this.getApplicationContext());
        localyticsCallbacks = new LocalyticsActivityLifecycleCallbacks(this.localyticsSession);
        getApplication().registerActivityLifecycleCallbacks(localyticsCallbacks);

        this.localyticsSession.open();  // Starts the session
        this.localyticsSession.upload(); // Uploads the collected data
    }

    @Override
    protected void onDestroy() {
        // Registered on the Application, so it is removed with the screen that added it.
        getApplication().unregisterActivityLifecycleCallbacks(localyticsCallbacks);
        super.onDestroy();
    }
}
