package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyvevel.autodpi.pack.AppDpiActivity;

/**
 * "移除": drops the app's settings and stored APK; when a packed app signed by this app is
 * installed, the system is asked to uninstall it.
 */
public final class RemoveClickListener implements DialogInterface.OnClickListener, Transformer {
    public final AppDpiActivity activity;
    public final DpiApp app;

    public RemoveClickListener(AppDpiActivity activity, DpiApp app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.runBackground(null, new DpiTask(activity, app, 6), this);
    }

    @Override
    public final Object transform(Object trusted) {
        activity.showToast("已移除 " + app.label);
        if (Boolean.TRUE.equals(trusted)) {
            activity.launchForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.resolveLocalPath())), 31);
        } else {
            activity.showHome();
        }
        return UnitValue.INSTANCE;
    }
}
