package unnamed;

import android.content.Intent;

import com.cyvevel.autodpi.pack.AppDpiActivity;

/**
 * After the installer returns: the launch intent of the packed app, or null when it is not
 * installed up to date. A finished install opens it when the user asked to open.
 */
public final class InstallResultHandler implements Transformer {
    public final AppDpiActivity activity;
    public final DpiApp app;
    public final int kind;

    public InstallResultHandler(AppDpiActivity activity, DpiApp app, int kind) {
        this.activity = activity;
        this.app = app;
        this.kind = kind;
    }

    @Override
    public final Object transform(Object value) {
        Intent launch = (Intent) value;
        if (launch == null) {
            activity.showToast("安装未完成");
        } else if (activity.openAfterInstall) {
            activity.startSafely(launch);
        } else {
            activity.showToast("已添加到应用盘");
        }
        activity.openAfterInstall = false;
        activity.showProfile(app);
        return UnitValue.INSTANCE;
    }
}
