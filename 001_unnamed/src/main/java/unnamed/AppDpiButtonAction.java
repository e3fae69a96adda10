package unnamed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.cyvevel.autodpi.DpiTransferActivity;
import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The buttons of the single-app DPI screens, by mode: 0 web-built APK picker, 2 sign-in, 3 account,
 * 4 and 8 import menu, 5 leave, 7 stop the account check, 9 file picker, 10 phone upload, 11 installed
 * apps; the others go home. Mode 12 is the background listing of installed apps for mode 11.
 */
public final class AppDpiButtonAction implements ResultReceiver {
    public final AppDpiActivity activity;
    public final int mode;

    public AppDpiButtonAction(AppDpiActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final Object call() {
        AppDpiActivity a = activity;
        switch (mode) {
            case 0:
                a.pickApkFile(35);
                break;
            case 2:
                a.launchForResult(new Intent(a, AuthActivity.class), 31);
                break;
            case 3:
                a.launchForResult(new Intent(a, AuthActivity.class), 36);
                break;
            case 4:
            case 8:
                a.showImportMenu();
                break;
            case 5:
                a.finish();
                break;
            case 7:
                a.busy = false;
                a.clearPending();
                a.showHome();
                break;
            case 9:
                a.pickApkFile(32);
                break;
            case 10:
                a.launchForResult(new Intent(a, DpiTransferActivity.class), 32);
                break;
            case 11:
                a.runBackground("正在读取本机应用", new AppDpiButtonAction(a, 12),
                        new ActivityMethodRef(1, a, AppDpiActivity.class, "showInstalledApps", "showInstalledApps(Ljava/util/List;)V", 0, 0, 0));
                break;
            case 12:
                // Launchable apps other than this one and the packed ones, sorted by label.
                List apps = new ArrayList();
                for (ApplicationInfo info : a.getPackageManager().getInstalledApplications(0)) {
                    if (a.library.isForeignPackage(info.packageName) && a.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                        apps.add(info);
                    }
                }
                Collections.sort(apps, new AppLabelComparator(a.library));
                return apps;
            default:
                a.showHome();
        }
        return UnitValue.INSTANCE;
    }
}
