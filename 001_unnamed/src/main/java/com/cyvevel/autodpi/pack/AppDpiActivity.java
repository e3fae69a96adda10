/*
 * Drives a per-app DPI screen flow: a home screen, an import menu, a profile screen for editing
 * one app's DPI, and the handling of results from activities it starts. Each screen is rebuilt
 * whole through ViewFactory, and backAction holds what Back does on it. Slow work goes through
 * runBackground onto a single-thread executor, gated by the busy flag. The pending fields and
 * waitingFor are written to the saved-state bundle and read back in onCreate. That lets
 * onActivityResult match a result that arrives after the activity was recreated.
 */
package com.cyvevel.autodpi.pack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityTask;
import unnamed.ActivityMethodRef;
import unnamed.ApkImportTask;
import unnamed.ApkImporter;
import unnamed.AuthRequestAction;
import unnamed.BackgroundTask2;
import unnamed.AppUtils;
import unnamed.NumberParser;
import unnamed.AppDpiButtonAction;
import unnamed.DpiApp;
import unnamed.DpiPackager;
import unnamed.DpiStepClickListener;
import unnamed.DpiTask;
import unnamed.InstallResultHandler;
import unnamed.PackageTask;
import unnamed.AppDpiBackAction;
import unnamed.SaveClickListener;
import unnamed.SessionManager;
import unnamed.SettingsBinder;
import unnamed.SignatureUtils;
import unnamed.TaskRunnable;
import unnamed.ResultReceiver;
import unnamed.Transformer;
import unnamed.ViewFactory;

public final class AppDpiActivity extends Activity {
    /**
     * Request codes that onActivityResult handles by name; codes 31, 33, 34 and 36 are used there
     * as bare numbers.
     */
    private static final int REQ_IMPORT = 32;
    private static final int REQ_IMPORT_DPI_APK = 35;
    /**
     * Value of waitingFor when no launched activity's result is expected.
     */
    public static final int NONE = 0;

    /**
     * One worker thread, so background tasks run strictly one after another; onDestroy stops it
     * with shutdownNow.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public ViewFactory ui;
    public ApkImporter library;
    public DpiPackager dpiManager;
    public SessionManager auth;
    /**
     * When non-null, onBackPressed calls this instead of the default Back; showHome resets it to
     * null.
     */
    public ResultReceiver backAction;
    /**
     * Once true, runBackground ignores further calls and Back clears pending state and finishes
     * the activity; nothing in this class sets it back to false.
     */
    public boolean busy;
    /**
     * Request code of the launched activity whose result is outstanding, or NONE; it survives
     * recreation through the saved-state bundle.
     */
    public int waitingFor;
    public String pendingPackage;
    public String webPackage;
    public boolean openAfterInstall;
    /**
     * Only the file name is saved; on restore the file is rebuilt inside the cache directory's
     * dpi-packages folder, and clearPending deletes it.
     */
    public File pendingFile;

    /**
     * Reads the typed DPI, trimmed, and starts the background job only for 120–640 inclusive;
     * "480" starts it, while "100", "700", blank or non-numeric input only shows the range toast.
     */
    public static void applyDpi(EditText input, AppDpiActivity activity, DpiApp record, boolean addToLauncher) {
        Integer dpi = NumberParser.parseIntOrNull(input.getText().toString().trim());
        if (dpi != null) {
            int value = dpi;
            // The upper test is < 641, so 640 itself is accepted.
            if (120 <= value && value < 641) {
                // The null message keeps the current screen instead of swapping in a progress
                // page.
                activity.runBackground(null,
                        new BackgroundTask2(activity, record, dpi, 1),
                        new ActivityTask(activity, addToLauncher, 0));
                return;
            }
        }
        activity.showToast("请输入 120–640 之间的 DPI");
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new ViewFactory(this);
        library = new ApkImporter(getApplicationContext());
        dpiManager = new DpiPackager(
                getApplicationContext(),
                library);
        auth = new SessionManager(getApplicationContext());
        // With no saved bundle every pending field starts empty and waitingFor starts at NONE.
        pendingPackage = saved == null ? null
                : saved.getString("pending");
        webPackage = saved == null ? null
                : saved.getString("webPackage");
        openAfterInstall = saved != null
                && saved.getBoolean("open");
        String fileName = saved == null ? null
                : saved.getString("pendingFile");
        pendingFile = fileName == null ? null : new File(new File(
                getCacheDir(), "dpi-packages"), fileName);
        waitingFor = saved == null ? NONE
                : saved.getInt("waiting");
        // If a result is still expected, only a bare title screen is shown, and onActivityResult
        // later draws the real one.
        if (waitingFor == NONE) {
            showHome();
        } else {
            ViewFactory.buildScreen(ui, ui.createTitle("单应用 DPI"));
        }
    }

    @Override
    public void onDestroy() {
        // Closes the auth session and interrupts any running task before the activity goes away.
        auth.close();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putString("pending", pendingPackage);
        out.putString("webPackage", webPackage);
        out.putBoolean("open", openAfterInstall);
        out.putString("pendingFile", pendingFile == null
                ? null
                : pendingFile.getName());
        out.putInt("waiting", waitingFor);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onBackPressed() {
        // During busy work, Back drops pending state, including the temp file, and closes the
        // activity instead of waiting.
        if (busy) {
            clearPending();
            finish();
        } else if (backAction != null) {
            backAction.call();
        } else {
            super.onBackPressed();
        }
    }

    public void showHome() {
        backAction = null;
        LinearLayout root = ui.createTitle("单应用 DPI");
        TextView status = ui.createTextView(
                "正在检查登录", 11, ui.accentColor);
        root.addView(status);
        ViewFactory.buildScreen(ui, root);
        // The status text shows until the queued auth request completes; SettingsBinder receives
        // the root and status views to work with.
        auth.enqueue(new SettingsBinder(this, root, status),
                new AuthRequestAction(auth, 3));
    }

    public void showAccountCheck() {
        // Marking busy here means Back during the check clears pending state and finishes the
        // activity.
        busy = true;
        LinearLayout root = ui.createTitle("正在校验账号");
        root.addView(ui.createButton(
                "返回", false, new AppDpiButtonAction(this, 7)));
        ViewFactory.buildScreen(ui, root);
        auth.enqueue(new PackageTask(this, 0),
                new AuthRequestAction(auth, 2));
    }

    public void showImportMenu() {
        // Back on this screen calls showHome through a method reference.
        backAction = new AppDpiBackAction(
                0,
                this,
                AppDpiActivity.class,
                "showHome",
                "showHome()V",
                0, 0, 0);
        LinearLayout root = ui.createTitle("导入 APK");
        root.addView(ui.createButton(
                "从本地选择", true,
                new AppDpiButtonAction(this, 9)));
        root.addView(ui.createButton(
                "手机扫码上传 APK", false,
                new AppDpiButtonAction(this, 10)));
        root.addView(ui.createButton(
                "从本机已安装应用导入", false,
                new AppDpiButtonAction(this, 11)));
        root.addView(ui.createButton(
                "安装网页生成的 DPI 版", false,
                new AppDpiButtonAction(this, 0)));
        root.addView(ui.createButton(
                "返回", false, new AppDpiButtonAction(this, 1)));
        ViewFactory.buildScreen(ui, root);
    }

    public void showProfile(DpiApp record) {
        backAction = new AppDpiBackAction(
                0,
                this,
                AppDpiActivity.class,
                "showHome",
                "showHome()V",
                0, 0, 3);
        LinearLayout root = ui.createTitle(record.label);
        // Reads the system-wide density, which is independent of any per-app value, to show the
        // device default next to the field.
        int systemDpi = Resources.getSystem()
                .getDisplayMetrics().densityDpi;
        ui.addLabel(root, "系统 " + systemDpi
                + " DPI · 数值越小，一屏显示越多");
        EditText input = new EditText(this);
        input.setGravity(Gravity.CENTER);
        input.setInputType(
                InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        // The field starts at the record's stored DPI.
        input.setText(String.valueOf(record.dpi));
        input.setContentDescription("应用 DPI");
        root.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout nudges = new LinearLayout(this);
        // Builds a −20 and a +20 button that share the row equally (weight 1, width 0), each with
        // a 4 dp end margin.
        for (int step : new int[]{-20, 20}) {
            TextView button = ui.createButton(
                    step < 0 ? "−20 DPI" : "+20 DPI",
                    false,
                    new DpiStepClickListener(step, 0,
                            input, record));
            LinearLayout.LayoutParams
                    params =
                    new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMarginEnd(ui.dp(4));
            nudges.addView(button, params);
        }
        root.addView(nudges);
        // Both save buttons share SaveClickListener and differ only in the trailing integer; the
        // DpiTask buttons below differ the same way.
        root.addView(ui.createButton(
                "保存并打开", true,
                new SaveClickListener(input, this, record,
                        0)));
        root.addView(ui.createButton(
                "添加到应用盘", false,
                new SaveClickListener(input, this, record,
                        1)));
        root.addView(ui.createButton(
                "恢复手表当前 DPI", false,
                new DpiTask(this, record,
                        2)));
        root.addView(ui.createButton(
                "移除应用", false,
                new DpiTask(this, record,
                        3)));
        root.addView(ui.createButton(
                "返回", false, new AppDpiButtonAction(this, 6)));
        ViewFactory.buildScreen(ui, root);
    }

    public void pickApkFile(int requestCode) {
        // Tried in order: OPEN_DOCUMENT with several MIME types, since APKs may be typed as
        // octet-stream or zip, then GET_CONTENT typed strictly as an APK.
        Intent[] intents = {
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES,
                                new String[]{
                                        "application/vnd.android.package-archive",
                                        "application/octet-stream",
                                        "application/zip"}),
                new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/vnd.android.package-archive")
        };
        for (Intent intent : intents) {
            try {
                // Set before launching, so the code is saved if the activity is recreated while
                // the picker is open.
                waitingFor = requestCode;
                startActivityForResult(intent, requestCode);
                return;
            } catch (ActivityNotFoundException
                     | SecurityException ignore) {
            }
        }
        // Both launches threw, so nothing is awaited.
        waitingFor = NONE;
        showToast("手表未提供文件选择器，可用手机扫码上传");
    }

    public void launchForResult(Intent request, int requestCode) {
        try {
            waitingFor = requestCode;
            startActivityForResult(request, requestCode);
        } catch (ActivityNotFoundException exception) {
            waitingFor = NONE;
            // Codes 33 and 34 carry pending state, so a failed launch also removes the temp file
            // and package names.
            if (requestCode == 33
                    || requestCode == 34) {
                clearPending();
            }
            showToast("手表没有提供此功能");
            showHome();
        } catch (SecurityException exception) {
            waitingFor = NONE;
            if (requestCode == 33
                    || requestCode == 34) {
                clearPending();
            }
            showToast("系统未允许该操作");
            showHome();
        }
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data);
        // Cleared first, so any result, even an unhandled code, ends the wait.
        waitingFor = NONE;
        Uri uri = data == null ? null
                : data.getData();
        switch (requestCode) {
            // These two codes go home whatever the result.
            case 31:
            case 36:
                showHome();
                break;
            case REQ_IMPORT:
                // Cancel or an empty result returns to the import menu; otherwise the APK is
                // imported with a progress page and showProfile receives the record.
                if (resultCode != RESULT_OK
                        || uri == null) {
                    showImportMenu();
                } else {
                    runBackground(
                            "正在导入 APK",
                            new ApkImportTask(
                                    this,
                                    uri,
                                    0),
                            new ActivityMethodRef(
                                    1,
                                    this,
                                    AppDpiActivity.class,
                                    "showProfile",
                                    "showProfile(Lcom/cyvevel/autodpi/pack/DpiApp;)V",
                                    0, 0, 1));
                }
                break;
            case 33:
                // The record is loaded before clearPending can wipe pendingPackage.
                DpiApp pending = pendingPackage == null
                        ? null
                        : library.loadRecord(
                        pendingPackage);
                // Install permission decides the path: granted continues to the account check,
                // otherwise pending state is dropped and the user returns to the profile or home.
                if (getPackageManager()
                        .canRequestPackageInstalls()) {
                    showAccountCheck();
                } else {
                    clearPending();
                    showToast("尚未允许安装 DPI 版应用");
                    if (pending != null) {
                        showProfile(pending);
                    } else {
                        showHome();
                    }
                }
                break;
            case 34:
                DpiApp installed = pendingPackage == null
                        ? null
                        : library.loadRecord(
                        pendingPackage);
                // Captured before clearPending sets webPackage to null.
                String packageName = webPackage;
                clearPending();
                if (packageName != null) {
                    // Only launch a web-generated package signed with the expected certificate
                    Intent open = resultCode == RESULT_OK
                            && Objects.equals(
                            SignatureUtils.packageSignatureHash(
                                    getPackageManager(),
                                    packageName),
                            "0e7ae5115c45b2ea157a0fa888914296ef0c755dd3ad46dff18602f71a4ae701")
                            ? getPackageManager()
                            .getLaunchIntentForPackage(
                                    packageName)
                            : null;
                    // A failed result, a mismatched or missing hash, or no launch intent all end
                    // here as an unfinished install.
                    if (open == null) {
                        showToast("安装未完成");
                    } else {
                        startSafely(open);
                    }
                    // The web-package path always ends on the home screen, whether or not the app
                    // opened.
                    showHome();
                } else if (installed == null) {
                    showHome();
                } else {
                    // Otherwise an installed local record gets the follow-up DpiTask, and
                    // InstallResultHandler handles its outcome.
                    runBackground(
                            null,
                            new DpiTask(
                                    this,
                            installed,
                            7),
                            new InstallResultHandler(
                                    this,
                                    installed,
                                    1));
                }
                break;
            case REQ_IMPORT_DPI_APK:
                // Same cancel rule as REQ_IMPORT; a chosen file is read in the background, then
                // handed to PackageTask.
                if (resultCode != RESULT_OK
                        || uri == null) {
                    showImportMenu();
                } else {
                    runBackground(
                            "正在读取 DPI 版 APK",
                            new ApkImportTask(
                                    this,
                                    uri,
                                    1),
                            new PackageTask(
                                    this,
                                    1));
                }
                break;
        }
    }

    public void runBackground(
            String message,
            ResultReceiver task,
            Transformer onSuccess
    ) {
        // A second request while busy is dropped silently, not queued.
        if (busy) {
            return;
        }
        busy = true;
        // Without a message the current screen stays up while the task runs.
        if (message != null) {
            LinearLayout page = ui.createTitle(
                    "单应用 DPI");
            ui.addLabel(page, message);
            ViewFactory.buildScreen(ui, page);
        }
        // TaskRunnable gets the task, this activity and the success callback to run on the worker
        // thread.
        executor.execute(new TaskRunnable(
                task,
                this,
                onSuccess));
    }

    public void clearPending() {
        // The result of delete is ignored; the fields are cleared either way.
        if (pendingFile != null) {
            pendingFile.delete();
        }
        pendingFile = null;
        webPackage = null;
        pendingPackage = null;
    }

    public void startSafely(Intent intent) {
        try {
            // NEW_TASK makes the launched app open in its own task.
            startActivity(intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException exception) {
            showToast("DPI 版应用未安装，请重新生成");
        } catch (SecurityException exception) {
            showToast("系统未允许打开此应用");
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT)
                .show();
    }
}
