/*
 * Dispatches the authentication screen's actions and asynchronous results by an integer mode.
 * call() handles taps and other argument-free actions for modes 0, 1, 3, 4, 6 and 8 through 14,
 * and finishes the activity for any other mode. transform(Object) handles a Result for mode 2 (the
 * cloud policy check) and mode 5 (the one-click ticket). Every other mode is treated as the
 * outcome of signing out. New instances with other modes are created here as button handlers and
 * callbacks, which chains the screens together.
 */
package unnamed;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.R;
import com.cyvevel.autodpi.auth.AuthActivity;

public final class AuthActivityTask implements ResultReceiver, Transformer {
    /**
     * Chooses the branch in both call() and transform(). Modes 2, 5 and 7 have no case in call()
     * and reach its default, which finishes the activity.
     */
    public final int mode;
    public final AuthActivity activity;

    public AuthActivityTask(AuthActivity authActivity, int mode) {
        this.mode = mode;
        this.activity = authActivity;
    }

    @Override
    public Object call() {
        switch (this.mode) {
            case 0:
                this.activity.loadConfig();
                return UnitValue.INSTANCE;
            // Modes 1, 4, 6 and 10 all open the account page with no message. Modes 3 and 11 open
            // registration, and modes 9 and 12 open the QR login.
            case 1:
                this.activity.showAccountPage(null);
                return UnitValue.INSTANCE;
            case 3:
                this.activity.showRegisterPage();
                return UnitValue.INSTANCE;
            case 4:
                this.activity.showAccountPage(null);
                return UnitValue.INSTANCE;
            case 6:
                this.activity.showAccountPage(null);
                return UnitValue.INSTANCE;
            case 8:
                // Builds the account-and-password login screen. screen is set to 2 first, and the
                // header layout collects every field and button before showScreen displays it.
                final AuthActivity authActivity = this.activity;
                authActivity.screen = 2;
                LinearLayout createHeader = authActivity.createHeader("账号密码登录", "使用已有网站账号或已验证邮箱");
                // Input type 1 is plain text. 129 adds the password variation (1 | 128), so the
                // field hides what is typed. The autofill hints let autofill services offer stored
                // credentials.
                final EditText accountInput = authActivity.createInputField("账号或邮箱", 1);
                accountInput.setSingleLine(true);
                accountInput.setAutofillHints("username");
                final EditText passwordInput = authActivity.createInputField("密码", 129);
                passwordInput.setSingleLine(true);
                passwordInput.setAutofillHints("password");
                // An initially empty status line, centred by gravity 17 (Gravity.CENTER).
                TextView createBodyText = authActivity.createBodyText("");
                createBodyText.setGravity(17);
                createHeader.addView(accountInput);
                createHeader.addView(passwordInput);
                createHeader.addView(createBodyText);
                LinearLayout createIconButton = authActivity.createIconButton("登录", true, R.drawable.ic_account_login, new ServiceTask(0));
                // The click listener receives both fields, the button and the status line,
                // together with the activity.
                createIconButton.setOnClickListener(new AuthFormClickListener(accountInput, passwordInput, createIconButton, createBodyText, authActivity));
                createHeader.addView(createIconButton);
                // Secondary buttons reuse this class: mode 3 opens registration and mode 4 returns
                // to the account page.
                createHeader.addView(authActivity.createIconButton("注册新账号", false, R.drawable.ic_account_register, new AuthActivityTask(authActivity, 3)));
                createHeader.addView(authActivity.createButton("‹  返回", false, new AuthActivityTask(authActivity, 4)));
                authActivity.showScreen(createHeader, false);
                return UnitValue.INSTANCE;
            case 9:
                this.activity.showQrLogin();
                return UnitValue.INSTANCE;
            case 10:
                this.activity.showAccountPage(null);
                return UnitValue.INSTANCE;
            case 11:
                this.activity.showRegisterPage();
                return UnitValue.INSTANCE;
            case 12:
                this.activity.showQrLogin();
                return UnitValue.INSTANCE;
            case 13:
                this.activity.refreshSession(true);
                return UnitValue.INSTANCE;
            case 14:
                AuthActivity authActivity2 = this.activity;
                SessionManager authSession = authActivity2.repository;
                if (authSession == null) {
                    AppUtils.throwUninitialized("repository");
                    throw null;
                }
                // In transform(), mode 7 reaches the default branch, which reports the sign-out
                // outcome on the account page.
                AuthActivityTask callback = new AuthActivityTask(authActivity2, 7);
                // Once the repository is closed, the tap is ignored and the callback never runs.
                if (!authSession.closed) {
                    AuthSession token = authSession.store.current();
                    if (token == null) {
                        // No stored session: clear local state and report back on the main thread
                        authSession.store.clear();
                        authSession.handler.post(new DispatchTask2(authSession, callback, 2));
                    } else {
                        // With a stored session, the token and the callback are handed to the
                        // repository's executor inside a DispatchTask.
                        authSession.executor.execute(new DispatchTask(authSession, token, callback, 2, false));
                    }
                }
                return UnitValue.INSTANCE;
            default:
                this.activity.finish();
                return UnitValue.INSTANCE;
        }
    }

    @Override
    public Object transform(Object obj) {
        switch (this.mode) {
            case 2:
                AuthActivity authActivity = this.activity;
                // Cleared first, so the flag is reset on success and on failure alike.
                authActivity.loadingConfig = false;
                Object obj2 = ((Result) obj).value;
                if (!(obj2 instanceof Failure)) {
                    // Login proceeds only when the checked policy allows the app and no update is
                    // required; otherwise the status screen is shown with that policy.
                    CloudPolicy parsePolicy = AppUtils.checkPolicy((CloudPolicy) obj2);
                    if (parsePolicy.allowed && !parsePolicy.updateRequired) {
                        authActivity.loggedIn = true;
                        authActivity.appStatus = null;
                        // Any dialog still showing is dismissed and dropped before the account
                        // page opens. The activity then verifies the session and requests an auth
                        // ticket.
                        Dialog dialog = authActivity.currentDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        authActivity.currentDialog = null;
                        authActivity.showAccountPage(null);
                        authActivity.verifySession();
                        authActivity.requestAuthTicket();
                    } else {
                        authActivity.showAppStatus(parsePolicy);
                    }
                }
                Throwable error = Result.exceptionOrNull(obj2);
                if (error != null) {
                    // An error that maps to a policy gets the status screen; any other error shows
                    // a notice asking the user to check the network.
                    CloudPolicy errorPolicy = AppUtils.policyFromError(error);
                    if (errorPolicy != null) {
                        authActivity.showAppStatus(errorPolicy);
                    } else {
                        authActivity.showNotice("云控校验失败，请检查网络后重试。", true);
                    }
                }
                return UnitValue.INSTANCE;
            case 5:
                Object obj3 = ((Result) obj).value;
                if (!(obj3 instanceof Failure)) {
                    AuthActivity authActivity2 = this.activity;
                    authActivity2.ticket = ((DeviceCode) obj3).ticket;
                    // Each entry holds a package, an activity class and a display label.
                    // targetIndex is reset to 0 so that launchNextTarget starts from the first of
                    // the three.
                    authActivity2.targetActivities = CollectionUtils.listOf(new CrossAppSource[]{new CrossAppSource("com.cyvevel.oww.star", "com.cyvevel.oww.aichat.auth.AccountLinkActivity", "腕上星语"), new CrossAppSource("com.cyvevel.browser", "com.cyvevel.oww.browser.auth.AccountLinkActivity", "小烤鱼浏览器"), new CrossAppSource("com.cyvevel.sync", "com.cyvevel.sync.auth.AccountLinkActivity", "Sync文件")});
                    authActivity2.targetIndex = 0;
                    authActivity2.launchNextTarget();
                } else if (this.activity.screen == 1) {
                    // Without a ticket there is no one-click login; the account page says so.
                    this.activity.showAccountPage("一键登录暂时不可用，请选择其他登录方式。");
                }
                return UnitValue.INSTANCE;
            default:
                Object obj4 = ((Result) obj).value;
                // Result and failure both return to the account page; only the message differs.
                this.activity.showAccountPage(!(obj4 instanceof Failure) ? "已安全退出账号。" : "服务器暂时不可达，本地登录凭据已清除。");
                return UnitValue.INSTANCE;
        }
    }
}
