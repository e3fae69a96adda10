/*
 * Holds the actions behind the main screen's buttons and callbacks; the kind fixed at construction
 * picks one action per call. Most kinds open another activity or a system settings screen, or
 * switch the page the main activity shows. Several read its auth, settings, updates, cloud or ui
 * fields and stop through throwUninitialized if the field is still null. Some kinds create further
 * MainTask follow-ups: kind 1 passes kind 16 and kind 6 passes kind 13 to authenticateCloud, and
 * kind 19 gives kind 14 to its back button. Each call returns the shared unit value.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.AutomationService;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.ProActivity;
import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

public final class MainTask implements ResultReceiver {
    public final int kind;
    public final MainActivity activity;

    public MainTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object call() {
        int kind = this.kind;
        UnitValue unit2 = UnitValue.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                mainActivity.startActivity(new Intent(mainActivity, AppDpiActivity.class));
                return unit2;
            }
            case 1:
                SessionManager sessionManager = mainActivity.auth;
                // If throwUninitialized ever returns, the throw null that follows still ends the
                // case with a NullPointerException, so no later line works with a null field.
                if (sessionManager == null) {
                    AppUtils.throwUninitialized("auth");
                    throw null;
                }
                // With no stored session the user goes to sign in; with one, the cloud check runs
                // with kind 16, the update check, as its follow-up.
                if (sessionManager.store.getSession() == null) {
                    mainActivity.startActivity(new Intent(mainActivity, AuthActivity.class));
                } else {
                    mainActivity.authenticateCloud(new MainTask(mainActivity, 16));
                }
                return unit2;
            case 2: {
                mainActivity.startActivity(new Intent(mainActivity, AuthorizationActivity.class));
                return unit2;
            }
            case 3: {
                mainActivity.startSafely(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                return unit2;
            }
            case 4: {
                // The package: URI names this app, so the battery-optimization request applies
                // only to it.
                mainActivity.startSafely(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + mainActivity.getPackageName())));
                return unit2;
            }
            case 5: {
                mainActivity.startSafely(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName())));
                return unit2;
            }
            case 6: {
                mainActivity.authenticateCloud(new MainTask(mainActivity, 13));
                return unit2;
            }
            case 7: {
                mainActivity.showMainPage();
                return unit2;
            }
            case 8: {
                mainActivity.startSafely(new Intent("android.intent.action.VIEW", Uri.parse("https://www.app-vendor.example/owwapp/auto-dpi/privacy.php")));
                return unit2;
            }
            case 9:
                DpiSettings settingsStore = mainActivity.settings;
                if (settingsStore == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                // commit() writes consent synchronously, so the flag is stored before the main
                // page appears and the cloud check starts with ServiceTask kind 2 as its
                // follow-up.
                settingsStore.prefs.edit().putBoolean("consent", true).commit();
                mainActivity.showMainPage();
                mainActivity.authenticateCloud(new ServiceTask(2));
                return unit2;
            case 10: {
                DpiSettings settingsStore2 = mainActivity.settings;
                if (settingsStore2 == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                // Turns the feature off and sets the refresh request to 0 before telling the
                // service to restore; kind 18 is the counterpart, setting 1 and sending refresh.
                settingsStore2.setEnabled(false);
                DpiSettings settingsStore3 = mainActivity.settings;
                if (settingsStore3 == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                settingsStore3.setRefreshRequest(0L);
                int serviceId = AutomationService.SERVICE_ID;
                AppUtils.sendServiceCommand(mainActivity, "restore");
                mainActivity.showMainPage();
                return unit2;
            }
            case 11: {
                mainActivity.finish();
                return unit2;
            }
            case 12: {
                mainActivity.showMainPage();
                return unit2;
            }
            case 13:
                // Used as the follow-up of kind 6's cloud check: the permissions page opens only
                // when a refresh was flagged, and otherwise nothing changes.
                if (mainActivity.needPermissionRefresh) {
                    mainActivity.showPermissionsPage();
                }
                return unit2;
            case 14: {
                mainActivity.showMainPage();
                return unit2;
            }
            case 15: {
                mainActivity.showDpiPage();
                return unit2;
            }
            case 16:
                UpdateChecker updateChecker = mainActivity.updates;
                if (updateChecker == null) {
                    AppUtils.throwUninitialized("updates");
                    throw null;
                }
                // A disabled checker ignores the request entirely.
                if (updateChecker.enabled) {
                    // A check already in progress is asked to run again once it finishes
                    if (updateChecker.running) {
                        updateChecker.rerunPending = true;
                    } else {
                        updateChecker.check(true);
                    }
                }
                return unit2;
            case 17: {
                mainActivity.showMainPage();
                return unit2;
            }
            case 18: {
                DpiSettings settingsStore4 = mainActivity.settings;
                if (settingsStore4 == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                settingsStore4.setRefreshRequest(1L);
                int serviceId = AutomationService.SERVICE_ID;
                AppUtils.sendServiceCommand(mainActivity, "refresh");
                mainActivity.showMainPage();
                return unit2;
            }
            case 19:
                EncryptedLicenseStore cloudClient = mainActivity.cloud;
                if (cloudClient == null) {
                    AppUtils.throwUninitialized("cloud");
                    throw null;
                }
                // Free users are limited: with two or more rules stored, for example exactly 2,
                // the Pro screen opens instead of the app picker; Pro users skip this count.
                if (!cloudClient.isPro()) {
                    DpiSettings settingsStore5 = mainActivity.settings;
                    if (settingsStore5 == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    if (settingsStore5.getRules().size() >= 2) {
                        mainActivity.startActivity(new Intent(mainActivity, ProActivity.class));
                        return unit2;
                    }
                }
                mainActivity.showingMain = false;
                ViewFactory viewFactory = mainActivity.ui;
                if (viewFactory == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }
                // Builds the picker page in order: a title, a single-line search field, a list
                // container holding a loading label, and a back button that runs kind 14.
                LinearLayout page = viewFactory.createTitle("\u9009\u62e9\u5e94\u7528");
                TextView editText = new EditText(mainActivity);
                editText.setHint("搜索应用");
                editText.setTextSize(12.0f);
                editText.setSingleLine(true);
                if (mainActivity.ui == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }
                // -1 is the ARGB int 0xFFFFFFFF, opaque white.
                editText.setTextColor(-1);
                ViewFactory viewFactory2 = mainActivity.ui;
                if (viewFactory2 == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }
                editText.setHintTextColor(viewFactory2.textColor);
                page.addView(editText);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                // Orientation 1 is LinearLayout.VERTICAL, so list rows stack downward.
                linearLayout.setOrientation(1);
                ViewFactory viewFactory3 = mainActivity.ui;
                if (viewFactory3 == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }
                linearLayout.addView(viewFactory3.createTextView("\u8bfb\u53d6\u5e94\u7528\u5217\u8868…", 11.0f, viewFactory3.textColor));
                page.addView(linearLayout);
                ViewFactory viewFactory4 = mainActivity.ui;
                if (viewFactory4 == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }
                page.addView(viewFactory4.createButton("\u8fd4\u56de", false, new MainTask(mainActivity, 14)));
                ViewFactory viewFactory5 = mainActivity.ui;
                if (viewFactory5 == null) {
                    AppUtils.throwUninitialized("ui");
                    throw null;
                }
                ViewFactory.buildScreen(viewFactory5, page);
                // The app list is read on the activity's executor, off the calling thread, by
                // TaskRunnable kind 9, which gets both the search field and the list container.
                mainActivity.executor.execute(new TaskRunnable(mainActivity, editText, linearLayout, 9));
                return unit2;
            case 20: {
                mainActivity.recheckPermissions();
                return unit2;
            }
            case 21: {
                mainActivity.startActivity(new Intent(mainActivity, AuthActivity.class));
                return unit2;
            }
            // Any kind not matched above, for example 22, opens the Pro screen.
            default: {
                mainActivity.startActivity(new Intent(mainActivity, ProActivity.class));
                return unit2;
            }
        }
    }
}
