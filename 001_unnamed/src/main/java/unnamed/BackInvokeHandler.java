/*
 * Handles the system back gesture on the update screen. A forced update closes the whole task with
 * finishAffinity, and otherwise the prompt is dismissed.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.cyvevel.oww.update.AppUpdateActivity;

public final class BackInvokeHandler implements OnBackInvokedCallback {
    public final AppUpdateActivity activity;

    public BackInvokeHandler(AppUpdateActivity appUpdateActivity) {
        this.activity = appUpdateActivity;
    }

    @Override
    public final void onBackInvoked() {
        if (this.activity.forceUpdate) {
            this.activity.finishAffinity();
        } else {
            this.activity.dismiss();
        }
    }
}
