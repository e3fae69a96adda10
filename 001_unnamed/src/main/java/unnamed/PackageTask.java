/*
 * Handles background results on the per-app DPI screen, with the kind fixed at construction
 * setting how the argument is cast. Kind 0 takes a Result from an account and policy check. If
 * allowed, it asks for permission to install unknown apps, installs an already chosen web APK
 * file, or starts building a DPI package for the pending package name. Refusals and errors clear
 * pending state and return home with a toast. Kind 1 stores an imported web APK and shows the
 * account check. Any other kind takes a generated File and launches its install intent with
 * request code 34.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.io.File;

public final class PackageTask implements Transformer {
    public final int kind;
    public final AppDpiActivity activity;

    public PackageTask(AppDpiActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object transform(Object obj) {
        int i = this.kind;
        UnitValue unit2 = UnitValue.INSTANCE;
        AppDpiActivity appDpiActivity = this.activity;
        switch (i) {
            case 0: {
                Result result2 = (Result) obj;
                // Cleared before any branch, so every outcome releases the busy state.
                appDpiActivity.busy = false;
                Object outcome = result2.value;
                if (!(outcome instanceof Failure)) {
                    // The success value is a Pair; only its second element, the policy, is
                    // checked.
                    CloudPolicy policy = AppUtils.checkPolicy((CloudPolicy) ((Pair) outcome).second);
                    if (!policy.allowed || policy.updateRequired) {
                        String text = policy.message;
                        // A blank policy message falls back to a default update prompt.
                        if (StringUtils.isBlank(text)) {
                            text = "请更新 AUTO DPI 后重试";
                        }
                        appDpiActivity.clearPending();
                        appDpiActivity.showToast(text);
                        appDpiActivity.showHome();
                    } else if (!appDpiActivity.isFinishing() && !appDpiActivity.isDestroyed()) {
                        // Without install permission the user is sent to this app's
                        // unknown-sources settings with request code 33, kept apart from the 34
                        // used for installs.
                        if (appDpiActivity.getPackageManager().canRequestPackageInstalls()) {
                            // A set webPackage means kind 1 imported a web APK; its file must
                            // still exist on disk, or the pending state is cleared and the user
                            // picks it again.
                            if (appDpiActivity.webPackage != null) {
                                File file = appDpiActivity.pendingFile;
                                if (file == null || !file.isFile()) {
                                    appDpiActivity.clearPending();
                                    appDpiActivity.showToast("请重新选择生成的 APK");
                                    appDpiActivity.showImportMenu();
                                } else {
                                    DpiPackager dpiPackager = appDpiActivity.dpiManager;
                                    if (dpiPackager == null) {
                                        AppUtils.throwUninitialized("packager");
                                        throw null;
                                    }
                                    appDpiActivity.launchForResult(dpiPackager.createInstallIntent(file), 34);
                                }
                            } else {
                                String packageName = appDpiActivity.pendingPackage;
                                if (packageName != null) {
                                    ApkImporter apkImporter = appDpiActivity.library;
                                    if (apkImporter == null) {
                                        AppUtils.throwUninitialized("library");
                                        throw null;
                                    }
                                    // The stored record gives the label for the progress text;
                                    // DpiTask kind 5 does the work and PackageTask kind 2, the
                                    // default branch, receives its File.
                                    DpiApp loadRecord = apkImporter.loadRecord(packageName);
                                    if (loadRecord != null) {
                                        appDpiActivity.runBackground(StringUtils.concat("正在生成 ", loadRecord.label, "（DPI）"), new DpiTask(appDpiActivity, loadRecord, 5), new PackageTask(appDpiActivity, 2));
                                    } else {
                                        appDpiActivity.showHome();
                                    }
                                } else {
                                    appDpiActivity.showHome();
                                }
                            }
                        } else {
                            appDpiActivity.showToast("首次添加请允许安装此来源的应用");
                            appDpiActivity.launchForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + appDpiActivity.getPackageName())), 33);
                        }
                    }
                }
                // An error with no message falls back to a default retry text; pending state is
                // cleared as on a refused policy.
                Throwable error = Result.exceptionOrNull(outcome);
                if (error != null) {
                    String message = error.getMessage();
                    if (message == null) {
                        message = "暂时无法校验账号，请重试";
                    }
                    appDpiActivity.clearPending();
                    appDpiActivity.showToast(message);
                    appDpiActivity.showHome();
                }
                return unit2;
            }
            case 1: {
                WebApk webApk = (WebApk) obj;
                // Both the package name and the file are stored before the account check, because
                // kind 0 reads webPackage and pendingFile to pick its path.
                appDpiActivity.webPackage = webApk.packageName;
                appDpiActivity.pendingFile = webApk.file;
                appDpiActivity.showAccountCheck();
                return unit2;
            }
            default: {
                File file = (File) obj;
                // Records the generated file as pending, then installs it with request code 34,
                // the same as the web APK path in kind 0.
                appDpiActivity.pendingFile = file;
                DpiPackager dpiPackager = appDpiActivity.dpiManager;
                if (dpiPackager == null) {
                    AppUtils.throwUninitialized("packager");
                    throw null;
                }
                appDpiActivity.launchForResult(dpiPackager.createInstallIntent(file), 34);
                return unit2;
            }
        }
    }
}
