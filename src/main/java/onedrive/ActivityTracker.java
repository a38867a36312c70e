/*
 * Holds the activity that was most recently created, started or resumed in the application,
 * starting with the one passed to the constructor. Pause, stop, save-state and destroy events
 * leave the reference unchanged, so the last activity reported stays the one returned.
 */
package onedrive;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile because lifecycle callbacks write it while token-fetching pool threads read it
     * through getActivity.
     */
    private volatile Activity activity;

    public ActivityTracker(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
