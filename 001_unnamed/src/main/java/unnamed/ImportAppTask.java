/*
 * Task callback that either refuses an app or starts importing it. When fullApkOnly is set, it
 * only shows a toast asking for the app's full standalone APK. Otherwise it starts a background
 * job labelled with the app name that runs a MultiTask over the ApplicationInfo and passes the
 * result to the activity's showProfile method.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

import com.cyvevel.autodpi.pack.AppDpiActivity;

public final class ImportAppTask implements ResultReceiver {
    public final boolean fullApkOnly;
    public final AppDpiActivity activity;
    public final String appName;
    public final ApplicationInfo appInfo;

    public ImportAppTask(boolean fullApkOnly, AppDpiActivity appDpiActivity, String appName, ApplicationInfo applicationInfo) {
        this.fullApkOnly = fullApkOnly;
        this.activity = appDpiActivity;
        this.appName = appName;
        this.appInfo = applicationInfo;
    }

    @Override // unnamed.TaskSupplier
    public final Object call() {
        boolean fullApkOnly = this.fullApkOnly;
        AppDpiActivity activity = this.activity;
        if (fullApkOnly) {
            activity.showToast("请选择该应用的完整独立 APK");
        } else {
            activity.runBackground("正在导入 " + appName, new MultiTask(activity, appInfo, 0),
                    new ActivityMethodRef(1, activity, AppDpiActivity.class, "showProfile", "showProfile(Lcom/cyvevel/autodpi/pack/DpiApp;)V",
                    0, 0, 2));
        }
        // Returns the Unit singleton because this callback produces no value.
        return UnitValue.INSTANCE;
    }
}
