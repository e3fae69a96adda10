package top.niunaijun.blackbox.app.configuration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in (see BlackBoxCore): hooks the engine runs around the guest's start. It also receives
 * the lifecycle of the guest's activities; each hook does nothing unless overridden.
 */
public abstract class AppLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public void beforeCreateApplication(String packageName, String processName, Context context, int userId) {
    }

    public void beforeApplicationOnCreate(String packageName, String processName, Application application, int userId) {
    }

    public void beforeMainActivityOnCreate(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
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
