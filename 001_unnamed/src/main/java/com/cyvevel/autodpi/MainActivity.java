/*
 * Hosts every screen of the app in one activity, swapping whole pages built through ViewFactory: a
 * consent page until setup is done, then a main page of per-app DPI rules and switches, plus pages
 * for permissions, the system DPI and editing a single rule. Each page builder sets showingMain,
 * and onResume and onBackPressed read it to decide whether to rebuild or return to the main page.
 * The helper objects for settings, density, session, license and updates are created in onCreate
 * before any page is built, because pages and authenticateCloud read them; onDestroy tears them
 * down. Buttons hand their work to small listener objects that receive this activity plus an
 * integer code and call back into its show and helper methods.
 */
package com.cyvevel.autodpi;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppUtils;
import unnamed.AppAction;
import unnamed.DpiRule;
import unnamed.AuthSession;
import unnamed.AuthStepHandler;
import unnamed.AutomationSwitchListener;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.CheckedChangeHandler;
import unnamed.EncryptedLicenseStore;
import unnamed.DisplayDensityController;
import unnamed.DpiInputTask;
import unnamed.DpiSaveAction;
import unnamed.DpiStepClickListener;
import unnamed.ListUtil;
import unnamed.MainTask;
import unnamed.ServiceTask;
import unnamed.SessionManager;
import unnamed.DpiSettings;
import unnamed.SetupStatus;
import unnamed.StringUtils;
import unnamed.RepeatingTask;
import unnamed.ResultReceiver;
import unnamed.UpdateChecker;
import unnamed.ViewFactory;

public final class MainActivity extends BaseActivity {
    public ViewFactory ui;
    public DpiSettings settings;
    public DisplayDensityController deviceManager;
    public SessionManager auth;
    public EncryptedLicenseStore cloud;
    public UpdateChecker updates;
    /**
     * Runs the one-off BackgroundTask started from showMainPage; being single-threaded, submitted
     * tasks run one after another, and onDestroy calls shutdownNow, which tries to interrupt
     * whatever is still running.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An alias of mainHandler, not a second handler, so removing callbacks through either one
     * affects both.
     */
    public final Handler handler = mainHandler;
    public TextView titleView;
    public TextView subtitleView;
    public static final int REQUEST_ID = 0;
    public static final int UNUSED_FLAG = 0;
    /**
     * Starts true and is set false by every sub-page and by the consent page; onResume rebuilds
     * the main page only while it is true.
     */
    public boolean showingMain = true;
    /**
     * Set by recheckPermissions so onResume brings the permissions page back; cleared by
     * showMainPage once that page is left.
     */
    public boolean needPermissionRefresh;
    public boolean authRequested;
    public boolean updateChecked;
    /**
     * The status the permissions page last drew; null forces the next showPermissionsPage call to
     * rebuild.
     */
    public SetupStatus lastPermissionState;
    /**
     * Posted on the main handler in onResume and removed in onPause, so it is only scheduled while
     * the activity is in the foreground.
     */
    public final RepeatingTask refreshRunnable = new RepeatingTask(3, this);

    /**
     * Builds a centred, single-line field with white text; input type 2 is the plain number class,
     * so only digits can be typed, with no sign or decimal point.
     */
    public final EditText createNumberField(int initial) {
        EditText editText = new EditText(this);
        editText.setText(String.valueOf(initial));
        editText.setTextSize(20.0f);
        editText.setGravity(17);
        editText.setTextColor(-1);
        editText.setInputType(2);
        editText.setSingleLine(true);
        return editText;
    }

    /**
     * Any Throwable from startActivity, such as a device lacking the requested settings screen, is
     * turned into a toast that points the user to the system app settings instead of crashing the
     * activity.
     */
    public final void startSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Throwable e) {
            showToast("此设备未提供该设置，请从系统应用设置授权");
        }
    }

    public final void authenticateCloud(ResultReceiver completion) {
        // One verification at a time, and never before the consent page has been accepted; its
        // result (AuthStepHandler 6) clears authRequested so a later resume or button runs it again.
        if (this.authRequested || !this.settings.isSetupDone()) {
            return;
        }
        this.authRequested = true;
        this.cloud.syncOrders(this.auth, new AuthStepHandler(this, completion, 6));
    }

    /**
     * Lays out a row of two buttons with zero width and weight 1, so they share the row equally;
     * each listener gets its delta and the same input field, and the label is picked from the sign
     * of the delta.
     */
    public final LinearLayout createAdjustButtons(EditText input) {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        for (Object item : ListUtil.listOf(new Integer[]{-20, 20})) {
            int delta = ((Number) item).intValue();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, this.ui.dp(38), 1.0f);
            params.setMarginEnd(this.ui.dp(3));
            line.addView(this.ui.createButton((delta < 0 ? "-20" : "+20"), false, new DpiStepClickListener(delta, 3, input, this)), params);
        }
        return line;
    }

    public final void showToast(String message) {
        // Duration 0 is the short toast length.
        Toast.makeText(this, message, 0).show();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Only delegates, so configuration changes are not handled by rebuilding the current page
        // here.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ui = new ViewFactory(this);
        this.settings = new DpiSettings(this);
        this.deviceManager = new DisplayDensityController(this);
        this.auth = new SessionManager(this);
        this.cloud = new EncryptedLicenseStore(this);
        this.updates = new UpdateChecker(this);
        // With consent already given, the main page is shown and cloud verification is attempted;
        // otherwise the consent page is built and showingMain is cleared so onResume does not
        // replace it.
        if (this.settings.isSetupDone()) {
            showMainPage();
            authenticateCloud(new ServiceTask(2));
        } else {
            this.showingMain = false;
            LinearLayout page = this.ui.createTitle("AUTO_DPI");
            this.ui.addLabel(page, "示例作者 · QQ群 123456789");
            this.ui.addCaption(page, "权限与隐私");
            this.ui.addLabel(page, "单应用 DPI 需要登录统一账号。通过扫码上传的 APK 会临时保存在服务器。");
            this.ui.addLabel(page, "无障碍仅识别前台应用包名及输入法窗口类型，用于自动调整 DPI；不读取界面文字、密码或输入内容，不自动点击。应用列表与规则仅保存在本机。");
            this.ui.addLabel(page, "修改系统 DPI 需要 ADB 系统授权，可在本机开放网络调试端口后尝试授权，或连接电脑完成。授权引导可启用本应用无障碍；ADB 身份仅在本机加密保存。后台运行使用持续通知，可随时停止并恢复默认 DPI。");
            this.ui.addLabel(page, "统一账号服务接收版本、签名指纹和安装标识，用于登录、云控、权益与更新。令牌和权益缓存使用 Android Keystore 加密。Pro ¥1 一次购买，不自动续费。");
            page.addView(this.ui.createButton("隐私政策", false, new MainTask(this, 8)));
            page.addView(this.ui.createButton("同意并继续", true, new MainTask(this, 9)));
            page.addView(this.ui.createButton("退出", false, new MainTask(this, 11)));
            ViewFactory.buildScreen(this.ui, page);
        }
        // An intent carrying check_setup jumps straight to the permissions page, but only after
        // consent, so the consent page cannot be skipped this way.
        if (this.settings.isSetupDone() && getIntent().getBooleanExtra("check_setup", false)) {
            recheckPermissions();
        }
    }

    @Override
    public final void onDestroy() {
        // Every callback on the shared handler, refreshRunnable included, is dropped first so
        // nothing runs against the activity while its helpers are being closed below.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.executor.shutdownNow();
        this.auth.close();
        this.updates.active = false;
        this.updates.handler.removeCallbacksAndMessages(null);
        this.updates.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see its extras rather than those of the
        // launching intent.
        setIntent(intent);
        if (this.settings.isSetupDone() && intent.getBooleanExtra("check_setup", false)) {
            recheckPermissions();
        }
    }

    @Override
    public final void onPause() {
        // Undoes what onResume starts: the refresh loop stops and the update checker is marked
        // inactive until the next resume.
        this.mainHandler.removeCallbacks(this.refreshRunnable);
        this.updates.active = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Before consent nothing is refreshed or verified, so the consent page stays as onCreate
        // built it.
        if (this.settings != null && this.settings.isSetupDone()) {
            if (this.showingMain) {
                showMainPage();
            }
            // Runs after the main-page rebuild, so a pending permission check replaces the main
            // page on return from a settings screen.
            if (this.needPermissionRefresh) {
                showPermissionsPage();
            }
            authenticateCloud(new ServiceTask(2));
            // Counts as signed in only when the license store reports verification and a session
            // is present; either one alone is treated as signed out.
            boolean signedIn = this.cloud.isVerified() && this.auth.store.currentSession() != null;
            this.updates.active = true;
            this.updates.setLoggedIn(signedIn);
            this.mainHandler.post(this.refreshRunnable);
        }
    }

    @Override
    public final void onBackPressed() {
        // From any sub-page, back returns to the main page; on the main page or the consent page,
        // the default behaviour applies.
        if (!this.showingMain && this.settings.isSetupDone()) {
            showMainPage();
        } else {
            super.onBackPressed();
        }
    }

    public final void recheckPermissions() {
        this.showingMain = false;
        this.needPermissionRefresh = true;
        // Clearing the cached status forces a rebuild even when the permission state matches what
        // was drawn before.
        this.lastPermissionState = null;
        showPermissionsPage();
    }

    public final void showPermissionsPage() {
        // A result of 0 means granted; WRITE_SECURE_SETTINGS cannot be granted from an on-screen
        // prompt, which is why the page offers ADB instructions.
        boolean trusted = checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0;
        boolean accessibility = AppUtils.accessibilityConnected;
        PowerManager power = (PowerManager) getSystemService("power");
        boolean unrestricted = power.isIgnoringBatteryOptimizations(getPackageName());
        boolean verified = this.cloud.isVerified();
        SetupStatus status = new SetupStatus(trusted, accessibility, unrestricted, verified);
        // Once all four checks pass, the main page takes over and clears needPermissionRefresh, so
        // later resumes stop returning here.
        if (trusted && accessibility && unrestricted && verified) {
            showMainPage();
            return;
        }
        // Skip rebuilding the page while nothing has changed
        if (status.equals(this.lastPermissionState)) {
            return;
        }
        this.lastPermissionState = status;
        LinearLayout page = this.ui.createTitle("权限与后台");
        this.ui.addCaption(page, "系统 DPI · " + (trusted ? "已授权" : "待授权"));
        // Action buttons appear only for missing items, while the re-verify and back buttons are
        // always shown.
        if (!trusted) {
            page.addView(this.ui.createButton("本机 ADB 授权与教程", true, new MainTask(this, 2)));
            this.ui.addLabel(page, "先开启开发者模式与 USB 调试。本机授权还需要开放网络 ADB 端口，教程中包含电脑备用方案。");
        }
        this.ui.addCaption(page, "无障碍 · " + (accessibility ? "已连接" : "待开启"));
        if (!accessibility) {
            page.addView(this.ui.createButton("打开无障碍设置", true, new MainTask(this, 3)));
        }
        this.ui.addCaption(page, "电池与后台");
        this.ui.addLabel(page, unrestricted ? "电池优化已豁免" : "允许后台运行与自启动，可减少系统清理");
        if (!unrestricted) {
            page.addView(this.ui.createButton("允许后台运行", false, new MainTask(this, 4)));
        }
        page.addView(this.ui.createButton("应用系统设置", false, new MainTask(this, 5)));
        this.ui.addCaption(page, "云控 · " + (verified ? "已验证" : "待验证"));
        page.addView(this.ui.createButton("重新验证云控", false, new MainTask(this, 6)));
        page.addView(this.ui.createButton("返回", false, new MainTask(this, 7)));
        ViewFactory.buildScreen(this.ui, page);
    }

    public final void showDpiPage() {
        this.showingMain = false;
        LinearLayout page = this.ui.createTitle("系统 DPI");
        this.ui.addLabel(page, "默认 " + this.settings.defaultDpi() + " · 原始 " + this.settings.originalDpi());
        EditText input = createNumberField(this.settings.defaultDpi());
        page.addView(input);
        page.addView(createAdjustButtons(input));
        // Display-only range: with an original DPI of 440 it reads 220–640, since 440*3/2 = 660 is
        // capped at 640; with 401, integer division gives 200 and 601.
        this.ui.addLabel(page, "范围 " + Math.max(120, this.settings.originalDpi() / 2) + "–" + Math.min(640, this.settings.originalDpi() * 3 / 2));
        page.addView(this.ui.createButton("预览 15 秒", true, new DpiInputTask(input, this, 0)));
        page.addView(this.ui.createButton("使用系统原始 DPI", false, new DpiInputTask(input, this, 1)));
        page.addView(this.ui.createButton("返回", false, new MainTask(this, 12)));
        ViewFactory.buildScreen(this.ui, page);
    }

    public final void showMainPage() {
        // Resets both permission flags so a pending recheck or a cached status does not carry over
        // once the user is back on the main page.
        this.showingMain = true;
        this.needPermissionRefresh = false;
        this.lastPermissionState = null;
        LinearLayout page = this.ui.createTitle("AUTO_DPI");
        this.ui.addLabel(page, "示例作者 · QQ群 123456789");
        page.addView(this.ui.createButton("单应用 DPI", true, new MainTask(this, 0)));
        // Both views are kept in fields so they can be filled after the page is built; each
        // rebuild replaces them with new instances.
        this.titleView = this.ui.createTextView("正在读取系统 DPI", 18.0f, this.ui.accentColor);
        this.titleView.setGravity(17);
        page.addView(this.titleView);
        this.subtitleView = this.ui.createTextView("", 10.5f, this.ui.textColor);
        page.addView(this.subtitleView);
        page.addView(this.ui.createButton("当前 / 默认 DPI", true, new MainTask(this, 15)));

        Switch autoOn = new Switch(this);
        autoOn.setText("自动切换");
        autoOn.setTextSize(12.0f);
        autoOn.setTextColor(-1);
        // Automatic switching defaults to off, while the keyboard switch below defaults to on when
        // no preference is stored.
        autoOn.setChecked(this.settings.prefs.getBoolean("enabled", false));
        autoOn.setOnCheckedChangeListener(new AutomationSwitchListener(this, autoOn));
        page.addView(autoOn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.ui.dp(42)));

        Switch keyboard = new Switch(this);
        keyboard.setText("输入法恢复默认 DPI");
        keyboard.setTextSize(11.0f);
        keyboard.setTextColor(-1);
        keyboard.setChecked(this.settings.prefs.getBoolean("keyboard", true));
        keyboard.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
        page.addView(keyboard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.ui.dp(42)));

        boolean pro = this.cloud.isPro();
        // Shows the rule count plus "Pro" when licensed, otherwise the count followed by " / 2".
        this.ui.addCaption(page, "应用规则 · " + this.settings.rules().size() + (pro ? " · Pro" : " / 2"));
        for (DpiRule rule : (List<DpiRule>) this.settings.rules()) {
            page.addView(this.ui.createButton(rule.label + "\n" + rule.dpi + " DPI" + (rule.enabled ? "" : " · 已停用"), false, new AppAction(this, rule, 3)));
        }
        page.addView(this.ui.createButton("+ 选择应用", false, new MainTask(this, 19)));
        page.addView(this.ui.createButton("权限与后台运行", false, new MainTask(this, 20)));
        String accountText;
        // Without a session the button offers sign-in; with one it shows the session user's
        // display name.
        if (this.auth.store.currentSession() == null) {
            accountText = "统一账号一键登录";
        } else {
            AuthSession session = this.auth.store.currentSession();
            accountText = "账号 · " + (session != null ? session.user.displayName : null);
        }
        page.addView(this.ui.createButton(accountText, false, new MainTask(this, 21)));
        page.addView(this.ui.createButton(pro ? "Pro 已开通" : "支持开发 · ¥1 开通 Pro", false, new MainTask(this, 22)));
        this.ui.addLabel(page, "开发不易，望支持支付 1 元开通 Pro 后不限制应用数量。更多自动化功能持续开发中。");
        page.addView(this.ui.createButton("检查更新 · 2.0.3", false, new MainTask(this, 1)));
        page.addView(this.ui.createButton("停止并恢复默认 DPI", false, new MainTask(this, 10)));
        ViewFactory.buildScreen(this.ui, page);

        // The background task is started only once per activity instance
        if (!this.updateChecked) {
            this.updateChecked = true;
            this.executor.execute(new BackgroundTask(3, this));
        }
    }

    /**
     * Takes either a rule already saved or a new one from the app picker; input and switch start
     * from the rule's values, and saving hands both to DpiSaveAction.
     */
    public final void showRuleEditor(DpiRule rule) {
        this.showingMain = false;
        LinearLayout page = this.ui.createTitle(rule.label);
        this.ui.addLabel(page, rule.packageName);
        EditText input = createNumberField(rule.dpi);
        page.addView(input);
        page.addView(createAdjustButtons(input));
        Switch enabled = new Switch(this);
        enabled.setText("启用规则");
        enabled.setTextSize(12.0f);
        enabled.setTextColor(-1);
        enabled.setChecked(rule.enabled);
        page.addView(enabled);
        page.addView(this.ui.createButton("保存规则", true, new DpiSaveAction(input, this, rule, enabled)));
        // Deleting is offered only for a rule that is already saved
        for (DpiRule item : (List<DpiRule>) this.settings.rules()) {
            // Matching is by package name, so a rule object different from the saved one still
            // counts as saved.
            if (item.packageName.equals(rule.packageName)) {
                page.addView(this.ui.createButton("删除规则", false, new AppAction(this, rule, 0)));
                break;
            }
        }
        page.addView(this.ui.createButton("打开应用", false, new AppAction(this, rule, 1)));
        page.addView(this.ui.createButton("返回", false, new MainTask(this, 17)));
        ViewFactory.buildScreen(this.ui, page);
    }

    /**
     * Clears the page and adds one button per rule whose label or package name matches the filter;
     * since the test is an OR inside a single pass, a rule matching both is still added only once,
     * in the order of the given list.
     */
    public static final void populateRules(LinearLayout page, List<DpiRule> rules, MainActivity activity, String filter) {
        page.removeAllViews();
        // Keep the entries whose label or package name match the filter
        ArrayList<DpiRule> visible = new ArrayList<>();
        for (DpiRule rule : rules) {
            if (StringUtils.matches(rule.label, filter) || StringUtils.matches(rule.packageName, filter)) {
                visible.add(rule);
            }
        }
        for (DpiRule rule : visible) {
            page.addView(activity.ui.createButton(rule.label, false, new AppAction(activity, rule, 2)));
        }
    }
}
