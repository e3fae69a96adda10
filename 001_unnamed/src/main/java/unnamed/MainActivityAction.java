/*
 * Runs one of the main screen's actions, chosen by an integer code fixed at construction, so the
 * same class serves as the callback for many buttons and follow-up steps. Most codes open a page
 * of the activity, start an activity or a system settings screen, or hand another
 * MainActivityAction to ensureCloudLogin to run later. For example, code 5 queues code 11 and code
 * 20 queues code 13. run returns UnitValue.INSTANCE when the action completes. It returns null
 * after a missing activity field is reported through AppUtils.throwUninitialized.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.ProActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.concurrent.Executor;

public final class MainActivityAction implements ResultReceiver {
    public final MainActivity activity;
    public final int action;

    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Object run() {
        // Codes 6, 10, 12 and 14 only show the home page. Any code without its own case, such as
        // 21 or -1, takes the default branch, which turns DPI off.
        int action = this.action;
        UnitValue doNothing = UnitValue.INSTANCE;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.showDpiPage();
                return doNothing;
            case 1:
                activity.startActivity(new Intent(activity, AuthorizationActivity.class));
                return doNothing;
            case 2:
                // System settings screens are opened through startSafely, while the app's own
                // activities go through startActivity.
                activity.startSafely(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                return doNothing;
            case 3:
                // The package: URI limits the battery-optimization request to this app.
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                activity.startSafely(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri));
                return doNothing;
            case 4:
                Uri packageUri2 = Uri.parse("package:" + activity.getPackageName());
                activity.startSafely(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri2));
                return doNothing;
            case 5:
                // Asks for cloud login first. Afterwards, code 11 shows the permissions page if
                // permissions are still pending.
                activity.ensureCloudLogin(new MainActivityAction(activity, 11));
                return doNothing;
            case 6:
                activity.showHomePage();
                return doNothing;
            case 7:
                Intent agreementIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/app/privacy.php"));
                activity.startSafely(agreementIntent);
                return doNothing;
            case 8:
                DpiSettings dpiSettings = activity.settings;
                if (dpiSettings != null) {
                    // Consent is committed synchronously before the follow-up steps, so it stays
                    // stored even if a later call fails.
                    dpiSettings.prefs.edit().putBoolean("consent", true).commit();
                    activity.showHomePage();
                    // Code 8 then shows the home page, starts a cloud login carrying
                    // HiddenApiTask(6) and opens the authorization screen, in that order.
                    activity.ensureCloudLogin(new HiddenApiTask(6));
                    activity.startActivity(new Intent(activity, AuthorizationActivity.class));
                    return doNothing;
                }
                AppUtils.throwUninitialized("settings");
                return null;
            case 9:
                activity.finish();
                return doNothing;
            case 10:
                activity.showHomePage();
                return doNothing;
            case 11:
                if (activity.permissionsPending) {
                    activity.showPermissionsPage();
                }
                return doNothing;
            case 12:
                activity.showHomePage();
                return doNothing;
            case 13:
                PollScheduler updateScheduler = activity.updates;
                if (updateScheduler != null) {
                    // Nothing happens unless the scheduler is enabled. In the foreground it sets
                    // authorized; otherwise it starts polling with true.
                    if (updateScheduler.enabled) {
                        if (updateScheduler.foreground) {
                            updateScheduler.authorized = true;
                        } else {
                            updateScheduler.startPolling(true);
                        }
                    }
                    return doNothing;
                }
                AppUtils.throwUninitialized("updates");
                return null;
            case 14:
                activity.showHomePage();
                return doNothing;
            case 15:
                DpiSettings dpiSettings2 = activity.settings;
                if (dpiSettings2 != null) {
                    // Sets the preview value to 1 and asks the service to refresh. The default
                    // branch instead sets 0 and sends "restore".
                    dpiSettings2.setPreviewUntil(1L);
                    AppUtils.sendServiceCommand(activity, "refresh");
                    activity.showHomePage();
                    return doNothing;
                }
                AppUtils.throwUninitialized("settings");
                return null;
            case 16:
                EncryptedLicenseStore licenseStore = activity.cloud;
                if (licenseStore != null) {
                    // Gate for the app picker. A user without pro who already has two or more
                    // rules goes to the upgrade screen. With one rule, or with pro, the picker
                    // opens.
                    if (!licenseStore.isPro()) {
                        DpiSettings dpiSettings3 = activity.settings;
                        if (dpiSettings3 != null) {
                            if (dpiSettings3.getRules().size() >= 2) {
                                activity.startActivity(new Intent(activity, ProActivity.class));
                                return doNothing;
                            }
                        } else {
                            AppUtils.throwUninitialized("settings");
                            return null;
                        }
                    }
                    // homeVisible is cleared before the picker page replaces the content.
                    activity.homeVisible = false;
                    ScreenLayoutBuilder uiBuilder = activity.ui;
                    if (uiBuilder != null) {
                        LinearLayout page = uiBuilder.createHeader("选择应用");
                        EditText searchInput = new EditText(activity);
                        searchInput.setHint("搜索应用");
                        searchInput.setTextSize(12.0f);
                        searchInput.setSingleLine(true);
                        ScreenLayoutBuilder uiBuilder2 = activity.ui;
                        if (uiBuilder2 != null) {
                            // As an ARGB int, -1 is opaque white.
                            searchInput.setTextColor(-1);
                            ScreenLayoutBuilder uiBuilder3 = activity.ui;
                            if (uiBuilder3 != null) {

                                searchInput.setHintTextColor(uiBuilder3.mutedColor);
                                page.addView(searchInput);
                                LinearLayout listBox = new LinearLayout(activity);
                                listBox.setOrientation(LinearLayout.VERTICAL);
                                ScreenLayoutBuilder uiBuilder4 = activity.ui;
                                if (uiBuilder4 != null) {
                                    // Placeholder text that stays in listBox until the executor
                                    // task fills it.
                                    listBox.addView(uiBuilder4.createText("读取应用列表…", 11.0f, uiBuilder4.mutedColor));
                                    page.addView(listBox);
                                    ScreenLayoutBuilder uiBuilder5 = activity.ui;
                                    if (uiBuilder5 != null) {
                                        // This page's back button runs code 12, which shows the
                                        // home page.
                                        page.addView(uiBuilder5.createButton("返回", false, new MainActivityAction(activity, 12)));
                                        ScreenLayoutBuilder uiBuilder6 = activity.ui;
                                        if (uiBuilder6 != null) {
                                            uiBuilder6.showContent(page);
                                            Executor executor = activity.executor;
                                            // Loading the app list is handed to the activity's
                                            // executor rather than done here. DispatchTask
                                            // receives the search field and the list container.
                                            executor.execute(new DispatchTask(activity, searchInput, listBox, 5));
                                            return doNothing;
                                        }
                                        AppUtils.throwUninitialized("ui");
                                        return null;
                                    }
                                    AppUtils.throwUninitialized("ui");
                                    return null;
                                }
                                AppUtils.throwUninitialized("ui");
                                return null;
                            }
                            AppUtils.throwUninitialized("ui");
                            return null;
                        }
                        AppUtils.throwUninitialized("ui");
                        return null;
                    }
                    AppUtils.throwUninitialized("ui");
                    return null;
                }
                AppUtils.throwUninitialized("cloud");
                return null;
            case 17:
                activity.openSetupCheck();
                return doNothing;
            case 18:
                activity.startActivity(new Intent(activity, AuthActivity.class));
                return doNothing;
            case 19:
                activity.startActivity(new Intent(activity, ProActivity.class));
                return doNothing;
            case 20:
                AuthRepository authRepository = activity.auth;
                if (authRepository != null) {
                    // Without a saved session the sign-in screen opens. With one, code 13 runs
                    // after cloud login.
                    if (authRepository.accountStore.getSession() == null) {
                        activity.startActivity(new Intent(activity, AuthActivity.class));
                    } else {
                        activity.ensureCloudLogin(new MainActivityAction(activity, 13));
                    }
                    return doNothing;
                }
                AppUtils.throwUninitialized("auth");
                return null;
            default:
                DpiSettings dpiSettings4 = activity.settings;
                if (dpiSettings4 != null) {
                    // Default branch: disables DPI, resets the preview value to 0, sends "restore"
                    // to the service and returns to the home page.
                    dpiSettings4.setEnabled(false);
                    DpiSettings dpiSettings5 = activity.settings;
                    if (dpiSettings5 == null) {
                        AppUtils.throwUninitialized("settings");
                        return null;
                    }
                    dpiSettings5.setPreviewUntil(0L);
                    AppUtils.sendServiceCommand(activity, "restore");
                    activity.showHomePage();
                    return doNothing;
                }
                AppUtils.throwUninitialized("settings");
                return null;
        }
    }
}
