package unnamed;

import android.content.Intent;

import com.cyvevel.autodpi.pack.AppDpiActivity;

/**
 * Receives the launch intent of an up-to-date packed app (null when none is installed). Installed:
 * opens it when asked, else stays on the profile. Not installed: the build and install start after
 * the account check, remembering whether to open afterwards.
 */
public final class ApplyCallback implements Transformer {
    public final boolean open;
    public final AppDpiActivity activity;
    public final DpiApp app;

    public ApplyCallback(boolean open, AppDpiActivity activity, DpiApp app) {
        this.open = open;
        this.activity = activity;
        this.app = app;
    }

    @Override
    public final Object transform(Object value) {
        Intent launch = (Intent) value;
        if (launch == null) {
            activity.pendingPackage = app.resolveLocalPath();
            activity.openAfterInstall = open;
            activity.showAccountCheck();
        } else {
            if (open) {
                activity.startSafely(launch);
            } else {
                activity.showToast("已在应用盘中");
            }
            activity.showProfile(app);
        }
        return UnitValue.INSTANCE;
    }
}
