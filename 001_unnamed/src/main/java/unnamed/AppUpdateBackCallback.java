/*
 * Routes the system back callback on the update screen: a forced update closes the app's task,
 * otherwise the update screen is dismissed.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.cyvevel.oww.update.AppUpdateActivity;

public final class AppUpdateBackCallback implements OnBackInvokedCallback {

    public final AppUpdateActivity activity;

    public AppUpdateBackCallback(AppUpdateActivity appUpdateActivity) {
        this.activity = appUpdateActivity;
    }

    @Override
    public final void onBackInvoked() {
        AppUpdateActivity appUpdateActivity = this.activity;
        if (appUpdateActivity.forceUpdate) {
            // finishAffinity also finishes the activities below this one in the task that share
            // its affinity.
            appUpdateActivity.finishAffinity();
        } else {
            appUpdateActivity.dismiss();
        }
    }
}
