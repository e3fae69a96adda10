/*
 * Turns the result of a login-screen background call into changes on the AuthActivity, with the
 * kind fixed at construction choosing the reaction. Kind 0 handles a policy check: if it is
 * allowed and needs no update, the user is logged in, any open dialog is dropped, and session
 * verification and a ticket request follow; otherwise a blocking dialog or notice appears. Kind 1
 * stores a device-code ticket and starts launching a fixed list of three cross-app targets. Every
 * other kind returns to the home screen with a message that depends on success.
 */
package unnamed;

import android.app.Dialog;

import com.cyvevel.autodpi.auth.AuthActivity;

public final class AuthTask implements Transformer {
    public final int kind;
    public final AuthActivity activity;

    public AuthTask(AuthActivity authActivity, int kind) {
        this.kind = kind;
        this.activity = authActivity;
    }

    @Override
    public final Object transform(Object obj) {
        int i = this.kind;
        UnitValue unit2 = UnitValue.INSTANCE;
        AuthActivity authActivity = this.activity;
        // The argument must be a Result; its value is either the success payload or a Failure, and
        // both the instanceof Failure test and exceptionOrNull split on that.
        Result result2 = (Result) obj;
        switch (i) {
            case 0: {
                // Cleared before any branch, so the loading flag resets on success and on error
                // alike.
                authActivity.loadingConfig = false;
                Object outcome = result2.value;
                if (!(outcome instanceof Failure)) {
                    CloudPolicy policy = AppUtils.checkPolicy((CloudPolicy) outcome);
                    if (policy.allowed && !policy.updateRequired) {
                        authActivity.loggedIn = true;
                        authActivity.appStatus = null;
                        Dialog dialog = authActivity.currentDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Set to null even when no dialog was open, so later code can test the
                        // field alone.
                        authActivity.currentDialog = null;
                        authActivity.showHomeScreen(null);
                        // Runs only after the home screen is shown: first the session check, then
                        // the ticket request, whose result comes back through kind 1.
                        authActivity.verifySession();
                        authActivity.requestAuthTicket();
                    } else {
                        authActivity.showBlockedDialog(policy);
                    }
                }
                Throwable error = Result.exceptionOrNull(outcome);
                if (error != null) {
                    // An error that maps to a policy shows the same blocking dialog as a refused
                    // policy; a null mapping falls back to a network retry notice.
                    CloudPolicy policy2 = AppUtils.policyFromError(error);
                    if (policy2 != null) {
                        authActivity.showBlockedDialog(policy2);
                    } else {
                        authActivity.showNotice("云控校验失败，请检查网络后重试。", true);
                    }
                }
                return unit2;
            }
            case 1: {
                Object outcome = result2.value;
                if (!(outcome instanceof Failure)) {
                    authActivity.ticket = ((DeviceCode) outcome).ticket;
                    authActivity.targetActivities = ListUtil.listOf(new CrossAppSource[]{new CrossAppSource("com.cyvevel.oww.star", "com.cyvevel.oww.aichat.auth.AccountLinkActivity", "腕上星语"), new CrossAppSource("com.cyvevel.sync", "com.cyvevel.sync.auth.AccountLinkActivity", "SYNC 文件"), new CrossAppSource("com.cyvevel.browser", "com.cyvevel.oww.browser.auth.AccountLinkActivity", "小烤鱼浏览器")});
                    // Reset to 0 so launchNextTarget starts with the first of the three targets.
                    authActivity.targetIndex = 0;
                    authActivity.launchNextTarget();
                } else if (authActivity.screen == 1) {
                    // Without a ticket there is no one-click login; the account page says so.
                    authActivity.showHomeScreen("一键登录暂时不可用，请选择其他登录方式。");
                }
                return unit2;
            }
            default: {
                // Success or Failure only changes the message text; both paths go back to the home
                // screen.
                authActivity.showHomeScreen(!(result2.value instanceof Failure) ? "已安全退出账号。" : "服务器暂时不可达，本地登录凭据已清除。");
                return unit2;
            }
        }
    }
}
