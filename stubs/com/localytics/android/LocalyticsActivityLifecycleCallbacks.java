// Stand-in for the Localytics SDK's lifecycle hook (com.localytics.android.LocalyticsActivityLifecycleCallbacks):
// opens the session when an activity resumes, uploads and closes it when one pauses.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final LocalyticsSession session;

    public LocalyticsActivityLifecycleCallbacks(LocalyticsSession session) {
        this.session = session;
    }

    @Override public void onActivityResumed(Activity activity) { session.open(); }
    @Override public void onActivityPaused(Activity activity) { session.upload(); session.close(); }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
