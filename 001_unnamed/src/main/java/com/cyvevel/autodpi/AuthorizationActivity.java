/*
 * Builds a setup screen that checks four conditions (the secure-settings permission, the
 * accessibility connection, battery-optimization exemption and license validity) and offers local
 * network ADB steps for getting the permission. onCreate creates the view factory and license
 * store, then buildAdbPanel assembles the views and calls refreshStatus. refreshStatus rewrites
 * the status text and title, and hides the ADB section once the permission is held. refreshTask is
 * posted to the main handler in onResume and removed in onPause. When every check passes while
 * resumed is true, control goes back to MainActivity with a check_setup extra and this activity
 * finishes.
 */
package com.cyvevel.autodpi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AdbAuthorizer;
import unnamed.DelayedTask;
import unnamed.SetupStepAction;
import unnamed.AuthFlowTask;
import unnamed.EncryptedLicenseStore;
import unnamed.FullscreenActivity;
import unnamed.ViewFactory;
import unnamed.AppUtils;

public final class AuthorizationActivity extends FullscreenActivity {

    /**
     * Main-thread handler that runs the posted refreshTask; onDestroy drops every callback queued
     * on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread; onDestroy calls shutdownNow, which discards queued tasks and
     * interrupts a running one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final DelayedTask refreshTask = new DelayedTask(this, 1);
    public ViewFactory ui;
    public EncryptedLicenseStore cloud;
    /**
     * Closed in onDestroy when it has been set.
     */
    public AdbAuthorizer session;
    /**
     * When true at build time, the tutorial button is created disabled.
     */
    public boolean connected;
    /**
     * While true, the back key rebuilds the ADB panel instead of leaving; buildAdbPanel always
     * resets it to false.
     */
    public boolean showingAdbPage;
    /**
     * True between onResume and onPause; refreshStatus only navigates away when this is set.
     */
    public boolean resumed;
    public LinearLayout adbContent;
    public TextView title;
    public TextView authorizationHint;
    public TextView status;
    public TextView connectButton;

    /**
     * Adds the command text as a label, then a button whose action is an AuthFlowTask holding that
     * command with code 5; fails through throwUninitialized if ui is not yet set.
     */
    public void addCommand(LinearLayout layout, String command) {
        ViewFactory ui = this.ui;
        if (ui == null) {
            AppUtils.throwUninitialized("ui");
            throw null;
        }
        ui.addLabel(layout, command);
        layout.addView(ui.createButton("复制命令", false, new AuthFlowTask(this, command, 5)));
    }

    /**
     * Any failure to start the activity, such as no activity handling the action, shows a long
     * toast instead of crashing.
     */
    public void openSettings(final String setting) {
        try {
            startActivity(new Intent(setting));
        } catch (Throwable error) {
            Toast.makeText(this, "此固件不支持直达，请从手表设置按教程打开", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads each condition fresh on every call, so repeated calls track changes made in system
     * settings while the screen is open.
     */
    public void refreshStatus() {
        EncryptedLicenseStore cloud = this.cloud;
        if (cloud == null) {
            AppUtils.throwUninitialized("cloud");
            throw null;
        }
        // 0 is PackageManager.PERMISSION_GRANTED.
        boolean dpiPermission = checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0;
        boolean accessibility = AppUtils.accessibilityConnected;
        Object systemService = getSystemService("power");
        systemService.getClass();
        boolean batteryExempted = ((PowerManager) systemService).isIgnoringBatteryOptimizations(getPackageName());
        boolean licenseValid = cloud.isLicenseValid();
        // All five values must be true; for example, a valid license without battery exemption
        // keeps the screen open and shows the background item as pending.
        if (resumed && dpiPermission && accessibility && batteryExempted && licenseValid) {
            // With CLEAR_TOP and SINGLE_TOP, an existing
            // MainActivity is brought forward and receives check_setup, rather than a second copy
            // being stacked.
            startActivity(new Intent(this, MainActivity.class).putExtra("check_setup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        // Both flags default to 0 when the setting is absent, so only a stored 1 counts as
        // enabled.
        boolean developerMode = Settings.Global.getInt(getContentResolver(), "development_settings_enabled", 0) == 1;
        boolean usbDebugging = Settings.Global.getInt(getContentResolver(), "adb_enabled", 0) == 1;
        // The developer-mode and USB-debugging lines are prepended only while the DPI permission
        // is missing; the DPI, accessibility, background and license lines always appear.
        String summary = (dpiPermission ? "" : "开发者模式：" + (developerMode ? "已开启" : "待开启") + "\nUSB 调试：" + (usbDebugging ? "已开启" : "待开启") + "\n")
                + "DPI：" + (dpiPermission ? "已授权" : "待授权") + " · 无障碍：" + (accessibility ? "已连接" : "待开启") + "\n后台：" + (batteryExempted ? "已允许" : "待允许") + " · 云控：" + (licenseValid ? "已验证" : "待验证");
        TextView statusView = this.status;
        if (statusView == null) {
            AppUtils.throwUninitialized("status");
            throw null;
        }
        String currentSummary = statusView.getText().toString();
        // The view is only written when the text differs, so repeated refreshes with unchanged
        // state leave it untouched.
        if (!AppUtils.areEqual(currentSummary, summary)) {
            statusView.setText(summary);
        }
        LinearLayout adbPanel = this.adbContent;
        if (adbPanel == null) {
            AppUtils.throwUninitialized("adbContent");
            throw null;
        }
        // The ADB steps disappear once the DPI permission
        // is granted.
        int desiredVisibility = dpiPermission ? View.GONE : View.VISIBLE;
        adbPanel.setVisibility(desiredVisibility);
        String desiredTitle = dpiPermission ? "权限检查" : "本机 ADB 授权";
        TextView titleView = this.title;
        if (titleView == null) {
            AppUtils.throwUninitialized("title");
            throw null;
        }
        String currentTitle = titleView.getText().toString();
        if (!AppUtils.areEqual(currentTitle, desiredTitle)) {
            titleView.setText(desiredTitle);
        }
    }

    /**
     * Rebuilds the whole screen on each call, replacing title, status, adbContent,
     * authorizationHint and connectButton with new views. It ends with refreshStatus so those new
     * views show the current state. It is also reached from onBackPressed.
     */
    public void buildAdbPanel() {
        showingAdbPage = false;
        ViewFactory ui = this.ui;
        if (ui == null) {
            AppUtils.throwUninitialized("ui");
            throw null;
        }
        LinearLayout root = ui.createTitle("本机 ADB 授权");
        // Relies on createTitle placing the title TextView as its first child.
        View firstChild = root.getChildAt(0);
        firstChild.getClass();
        title = (TextView) firstChild;
        TextView statusView = ui.createTextView("", 11.0f, ui.accentColor);
        root.addView(statusView);
        status = statusView;

        LinearLayout adb = new LinearLayout(this);
        adb.setOrientation(LinearLayout.VERTICAL);
        adbContent = adb;
        root.addView(adb);

        ui.addLabel(adb, "先开启开发者模式和 USB 调试，再开放本机网络 ADB 端口。连接时请允许系统的调试授权弹窗。");
        TextView instructions = ui.createButton("开启方式教程", false, new SetupStepAction(this, 0));
        instructions.setEnabled(!connected);
        adb.addView(instructions);

        ui.addCaption(adb, "传统网络 ADB 端口");
        EditText port = new EditText(this);
        // 2 is InputType.TYPE_CLASS_NUMBER, giving a numeric keyboard.
        port.setInputType(2);
        port.setSingleLine(true);
        port.setTextSize(18.0f);
        // -1 is opaque white (0xFFFFFFFF).
        port.setTextColor(-1);
        // Prefilled from this activity's private preferences under "port", or 5555 when nothing is
        // stored.
        port.setText(String.valueOf(getPreferences(MODE_PRIVATE).getInt("port", 5555)));
        port.setHint("5555");
        port.setHintTextColor(ui.textColor);
        adb.addView(port);

        ui.addLabel(adb, "仅连接本机 127.0.0.1，不支持 Android 无线调试的配对端口。");
        ui.addLabel(adb, "此操作授予 DPI 权限并启用 AUTO_DPI 无障碍，保留其他无障碍服务。授权后立即断开 ADB。");
        TextView authorizationStatus = ui.createTextView("", 11.0f, -1);
        adb.addView(authorizationStatus);
        authorizationHint = authorizationStatus;
        // The task receives the EditText itself rather than its current text, so it can read
        // whatever the user has typed when it runs.
        connectButton = ui.createButton("连接本机并授权", true, new AuthFlowTask(this, port, 4));
        adb.addView(connectButton);

        root.addView(ui.createButton("打开无障碍设置", false, new SetupStepAction(this, 1)));
        root.addView(ui.createButton("继续检查后台权限", true, new SetupStepAction(this, 2)));
        root.addView(ui.createButton("返回", false, new SetupStepAction(this, 3)));
        // The screen is shown before refreshStatus, which needs status, title and adbContent to be
        // assigned above.
        ViewFactory.buildScreen(ui, root);
        refreshStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ui and cloud must exist before buildAdbPanel, because it and refreshStatus fail when
        // either is null.
        ui = new ViewFactory(this);
        cloud = new EncryptedLicenseStore(this);
        buildAdbPanel();
    }

    @Override
    public void onDestroy() {
        AdbAuthorizer session2 = this.session;
        if (session2 != null) session2.close();
        executor.shutdownNow();
        // A null token removes every pending callback, including any queued refreshTask.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (showingAdbPage) {
            buildAdbPanel();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting keeps at most one refreshTask pending, even if onResume repeats.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    @Override
    public void onPause() {
        // Clearing resumed first stops refreshStatus from leaving the screen while paused.
        resumed = false;
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }
}
