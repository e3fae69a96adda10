/*
 * Runs follow-up work chosen by tag, and each tag casts target and payload to the types that
 * branch expects. Tag 0 finishes or rolls back an update download, tag 1 resumes a pending
 * authentication step, tag 2 shows the signed-out account page, tag 3 reports an authorization
 * result, and tag 4 applies a density reading to MainActivity's title, summary and stored
 * settings. Any other tag changes the DPI and posts the outcome to MainActivity's handler as a
 * DispatchTask with tag 6. Most UI branches first check that the activity is not finishing or
 * destroyed, so a task that runs after its screen has closed leaves the views alone.
 */
package unnamed;

import android.widget.TextView;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.oww.update.AppUpdateActivity;

public final class DispatchTask2 implements Runnable {
    public final int tag;
    public final Object target;
    public final Object payload;

    public DispatchTask2(Object target, Object payload, int tag) {
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Shared by tags 3 and 4. Tag 3 appends it when the error has no message. Tag 4 overwrites
        // it in both summary branches, and it stays empty only when the stored error reads back
        // null.
        String message = "";
        // Stays null unless tag 4 finds a subtitle view that has text, so a missing view compares
        // as null text.
        String shownSummary = null;
        switch (this.tag) {
            case 0: {
                AppUpdateActivity this_ = (AppUpdateActivity) this.target;
                Throwable th = (Exception) this.payload;
                // Cleared before the lifecycle check, so the flag resets even when the activity is
                // already closing.
                this_.verifying = false;
                if (!this_.isFinishing() && !this_.isDestroyed()) {
                    // A null exception means the download passed verification.
                    if (th == null) {
                        this_.downloadComplete = true;
                        this_.progressBar.setProgress(100);
                        this_.setActionButton("安装更新", true);
                        // With a forced update the later button's label is left as it is.
                        if (!this_.forceUpdate) {
                            this_.laterButton.setText("稍后");
                        }
                        this_.setStatus("下载完成并校验通过，请确认系统安装提示");
                        this_.startInstall();
                    } else {
                        // On failure the downloaded file is discarded, downloadId goes back to -1
                        // and progress goes back to 0, so no stale id or partial file is left for
                        // the next attempt.
                        AppUtils.discardFailedDownload(this_, this_.downloadFile);
                        this_.downloadId = -1L;
                        this_.progressBar.setProgress(0);
                        this_.setActionButton("重试下载", true);
                        if (!this_.forceUpdate) {
                            this_.laterButton.setText("稍后");
                        }
                        // Shows the exception's own message when it has one, otherwise a generic
                        // text saying verification failed.
                        this_.setStatus(th.getMessage() == null ? "校验失败，请重新下载" : th.getMessage());
                    }
                }
                return;
            }
            case 1: {
                AuthActivity authActivity = (AuthActivity) this.target;
                String ticket = (String) this.payload;
                // Stale tasks are dropped. Nothing runs unless the activity is resumed, is at step
                // 4, and its pending ticket equals the posted one.
                if (authActivity.resumed && authActivity.screen == 4 && AppUtils.areEqual(authActivity.pendingTicket, ticket)) {
                    SessionManager authRepository = authActivity.repository;
                    if (authRepository == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }
                    // Two AuthFlowTask objects are built from the same ticket: one with tag 1
                    // bound to the activity and one with tag 3 bound to the repository. Both are
                    // handed to execute together.
                    AuthFlowTask authFlowTask = new AuthFlowTask(authActivity, ticket, 1);
                    authRepository.execute(authFlowTask, new AuthFlowTask(authRepository, ticket, 3));
                }
                return;
            }
            case 2: {
                SessionManager authRepository = (SessionManager) this.target;
                AuthActivityTask task = (AuthActivityTask) this.payload;
                // After the repository is closed, the account page is not shown.
                if (!authRepository.closed) {
                    AuthActivity authActivity = task.activity;
                    authActivity.showAccountPage("已安全退出账号。");
                }
                return;
            }
            case 3: {
                AuthorizationActivity authorizationActivity = (AuthorizationActivity) this.target;
                Object result = this.payload;
                if (!authorizationActivity.isDestroyed() && !authorizationActivity.isFinishing()) {
                    // The connected flag is cleared and the connect button re-enabled before the
                    // text is chosen, so the button comes back whether the result is a success or
                    // a failure.
                    authorizationActivity.connected = false;
                    TextView textView = authorizationActivity.connectButton;
                    if (textView == null) {
                        AppUtils.throwUninitialized("connect");
                        throw null;
                    }
                    textView.setEnabled(true);
                    authorizationActivity.refreshStatus();
                    TextView textView2 = authorizationActivity.authorizationHint;
                    if (textView2 == null) {
                        AppUtils.throwUninitialized("result");
                        throw null;
                    }
                    // A null return from Result.exceptionOrNull selects the success text.
                    Throwable error = Result.exceptionOrNull(result);
                    String text;
                    if (error == null) {
                        text = "DPI 已授权。无障碍正在连接，可关闭调试后返回使用。";
                    } else if (authorizationActivity.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0) {
                        String errorMessage = error.getMessage();
                        // Example: an error message "timeout" gives the authorized prefix followed
                        // by "timeout". A null message gives the prefix alone, because message is
                        // still empty here.
                        text = "DPI 已授权。".concat(errorMessage != null ? errorMessage : message);
                    } else {
                        String message2 = error.getMessage();
                        text = message2 == null ? "连接失败，请检查端口与系统调试授权，或使用电脑授权。" : message2;
                    }
                    textView2.setText(text);
                }
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.target;
                Object result = this.payload;
                // Cleared before the destroyed check, so a later density check is not blocked even
                // when the activity is gone.
                mainActivity.updateChecked = false;
                if (!mainActivity.isDestroyed()) {
                    // A Failure payload is the failure case, since the posting code wraps a caught
                    // Throwable in Failure. Any other payload is a DensityInfo.
                    if (!(result instanceof Failure)) {
                        DensityInfo densityInfo = (DensityInfo) result;
                        DpiSettings dpiSettings = mainActivity.settings;
                        if (dpiSettings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        int physicalDpi = densityInfo.physicalDpi;
                        // commit writes the preference synchronously, so the physical DPI is
                        // stored on each successful reading.
                        dpiSettings.prefs.edit().putInt("physical_dpi", physicalDpi).commit();
                        DpiSettings dpiSettings2 = mainActivity.settings;
                        if (dpiSettings2 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        // The default DPI is recorded only while getDefaultDpi returns 0, so the
                        // first successful reading's current DPI becomes the default and later
                        // readings do not replace it.
                        if (dpiSettings2.getDefaultDpi() == 0) {
                            DpiSettings dpiSettings3 = mainActivity.settings;
                            if (dpiSettings3 == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            int currentDpi = densityInfo.currentDpi;
                            dpiSettings3.prefs.edit().putInt("default_dpi", currentDpi).commit();
                        }
                        // Example: a current DPI of 420 gives the title "420 DPI".
                        String str = densityInfo.currentDpi + " DPI";
                        TextView textView4 = mainActivity.titleView;
                        CharSequence text;
                        String shown;
                        if (textView4 != null && (text = textView4.getText()) != null) {
                            shown = text.toString();
                        } else {
                            shown = null;
                        }
                        // The title is set only when its text differs from the new value, which
                        // avoids redundant updates. A null titleView compares as null and is then
                        // skipped.
                        if (!AppUtils.areEqual(shown, str)) {
                            TextView textView5 = mainActivity.titleView;
                            if (textView5 != null) {
                                textView5.setText(str);
                            }
                        }
                    }
                    // When Result.exceptionOrNull yields a throwable, its message replaces the
                    // title, and a null message becomes an empty title.
                    Throwable error = Result.exceptionOrNull(result);
                    if (error != null) {
                        String errorMessage = error.getMessage();
                        if (errorMessage == null) {
                            errorMessage = "";
                        }
                        TextView textView4 = mainActivity.titleView;
                        CharSequence text;
                        String shown;
                        if (textView4 != null && (text = textView4.getText()) != null) {
                            shown = text.toString();
                        } else {
                            shown = null;
                        }
                        if (!AppUtils.areEqual(shown, errorMessage)) {
                            TextView textView5 = mainActivity.titleView;
                            if (textView5 != null) {
                                textView5.setText(errorMessage);
                            }
                        }
                    }
                    DpiSettings dpiSettings = mainActivity.settings;
                    if (dpiSettings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    // A stored "error" preference that is not blank takes over the summary.
                    // Otherwise the summary is built from the default DPI, the accessibility
                    // state, cloud verification and the "enabled" flag.
                    String storedError = dpiSettings.prefs.getString("error", "");
                    boolean blank = StringUtils.isBlank(storedError == null ? "" : storedError);
                    DpiSettings dpiSettings2 = mainActivity.settings;
                    if (!blank) {
                        if (dpiSettings2 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        String storedError2 = dpiSettings2.prefs.getString("error", "");
                        if (storedError2 != null) {
                            message = storedError2;
                        }
                    } else {
                        if (dpiSettings2 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        int defaultDpi = dpiSettings2.getDefaultDpi();
                        String accessibilityState = AppUtils.accessibilityConnected ? "无障碍已连接" : "无障碍未授权";
                        EncryptedLicenseStore cloud = mainActivity.cloud;
                        if (cloud == null) {
                            AppUtils.throwUninitialized("cloud");
                            throw null;
                        }
                        String cloudState = cloud.isVerified() ? "云控已验证" : "等待云控验证";
                        DpiSettings dpiSettings3 = mainActivity.settings;
                        if (dpiSettings3 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        // Produces two lines. The first holds the default DPI and the
                        // accessibility state, and the second holds the cloud state and whether
                        // automation is running, each pair joined by a middle dot.
                        message = "默认 " + defaultDpi + " · " + accessibilityState + "\n" + cloudState + " · "
                                + (dpiSettings3.prefs.getBoolean("enabled", false) ? "自动化运行中" : "自动化已停止");
                    }
                    TextView summaryView = mainActivity.subtitleView;
                    if (summaryView != null) {
                        CharSequence text = summaryView.getText();
                        if (text != null) {
                            shownSummary = text.toString();
                        }
                    }
                    // As with the title, the summary is written only when it changes and only if
                    // the view exists.
                    if (!AppUtils.areEqual(shownSummary, message)) {
                        TextView summaryView2 = mainActivity.subtitleView;
                        if (summaryView2 != null) {
                            summaryView2.setText(message);
                        }
                    }
                }
                return;
            }
            default: {
                MainActivity this_2 = (MainActivity) this.target;
                Integer dpi = (Integer) this.payload;
                Object result;
                try {
                    DpiSettings dpiSettings = this_2.settings;
                    if (dpiSettings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    DisplayDensityController controller = this_2.deviceManager;
                    if (controller == null) {
                        AppUtils.throwUninitialized("controller");
                        throw null;
                    }
                    // The current DPI is saved as preview_previous before anything changes.
                    int previousDpi = controller.getDisplayDensity().currentDpi;
                    dpiSettings.prefs.edit().putInt("preview_previous", previousDpi).commit();
                    DpiSettings dpiSettings2 = this_2.settings;
                    if (dpiSettings2 == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    // Sets a preview deadline 15000 ms (15 seconds) after the current wall-clock
                    // time.
                    dpiSettings2.setPreviewUntil(System.currentTimeMillis() + 15000L);
                    // The service is sent "refresh" before the density is applied, so these steps
                    // run in the order saved value, deadline, refresh, then the change.
                    AppUtils.sendServiceCommand(this_2, "refresh");
                    DisplayDensityController controller2 = this_2.deviceManager;
                    if (controller2 == null) {
                        AppUtils.throwUninitialized("controller");
                        throw null;
                    }
                    controller2.setDisplayDensity(dpi);
                    // Success is UnitValue.INSTANCE and any throwable is wrapped in Failure, so
                    // the follow-up DispatchTask is posted in every case along with the requested
                    // dpi.
                    result = UnitValue.INSTANCE;
                } catch (Throwable th2) {
                    result = new Failure(th2);
                }
                this_2.handler.post(new DispatchTask(this_2, result, dpi, 6, false));
                return;
            }
        }
    }
}
