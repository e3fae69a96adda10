/*
 * Continues an access check once an asynchronous result arrives. It then hands the chosen density
 * back to the caller, opens the login screen, or finishes with an error. The constructor's
 * argument order sets the kind. Kind 0 handles a stored-session result and, when fresh validation
 * is needed, queues a kind-1 continuation on the activity's SessionManager. Kind 1 handles that
 * validation result. Both kinds read and update the static DpiAccountActivity.pendingAccount and
 * lastAuthTime, which together form a short grace window that lets repeat checks skip the server.
 */
package unnamed;

import android.content.Intent;
import android.os.SystemClock;

import com.cyvevel.autodpi.DpiAccountActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

public final class AccessCheckContinuation implements Transformer {
    /**
     * Fixed by which constructor runs: 0 for the session step, 1 for the validation step.
     */
    public final int kind;
    public final DpiAccountActivity activity;
    public final int density;
    public final boolean requireLogin;

    public AccessCheckContinuation(boolean requireLogin, DpiAccountActivity activity, int density) {
        this.kind = 0;
        this.requireLogin = requireLogin;
        this.activity = activity;
        this.density = density;
    }

    public AccessCheckContinuation(DpiAccountActivity activity, int density, boolean requireLogin) {
        this.kind = 1;
        this.activity = activity;
        this.density = density;
        this.requireLogin = requireLogin;
    }

    @Override // unnamed.Transformer
    public final Object transform(Object obj) {
        switch (this.kind) {
            case 0:
                Object obj2 = ((Result) obj).value;
                DpiAccountActivity activity = this.activity;
                int i = this.density;
                String pending = DpiAccountActivity.pendingAccount;
                // A Failure result is treated the same as having no stored session.
                AuthSession authSession = (AuthSession) (obj2 instanceof Failure ? null : obj2);
                // Expiry fields are compared in whole seconds, so the millisecond clock is divided
                // by 1000.
                long currentTimeMillis = System.currentTimeMillis() / 1000;
                // A missing session or an expired refresh token cannot be renewed, so the user
                // must log in again or the check fails.
                if (authSession == null || authSession.refreshExpiresAt <= currentTimeMillis) {
                    if (this.requireLogin) {
                        activity.waitingFor = 301;
                        activity.startActivityForResult(new Intent(activity, AuthActivity.class), 301);
                    } else {
                        activity.finishWithError("请先登录 ACMEAPPS 统一账号");
                    }
                } else if (AppUtils.areEqual(DpiAccountActivity.pendingAccount, authSession.sessionId) && authSession.accessExpiresAt > currentTimeMillis && SystemClock.elapsedRealtime() < DpiAccountActivity.lastAuthTime) {
                    // RESULT_OK (-1) carries the requested density back to the caller.
                    activity.setResult(-1, new Intent().putExtra("com.cyvevel.autodpi.guest.density", i).putExtra("dpi_access_version", true));
                    activity.finish();
                } else {
                    SessionManager sessionManager = activity.auth;
                    if (sessionManager != null) {
                        // Otherwise validation runs through the session manager, and a kind-1
                        // continuation handles its result.
                        sessionManager.enqueue(new AccessCheckContinuation(activity, i, this.requireLogin), new AuthRequestAction(sessionManager, 2));
                    } else {
                        AppUtils.throwUninitialized("auth");
                        throw null;
                    }
                }
                return UnitValue.INSTANCE;
            default:
                Object obj3 = ((Result) obj).value;
                DpiAccountActivity activity2 = this.activity;
                int i2 = this.density;
                String pending2 = DpiAccountActivity.pendingAccount;
                if (!(obj3 instanceof Failure)) {
                    // Kind 1 expects a Pair whose second element is the policy to check.
                    CloudPolicy c = AppUtils.checkPolicy((CloudPolicy) ((Pair) obj3).second);
                    if (c.allowed && !c.updateRequired) {
                        SessionManager sessionManager2 = activity2.auth;
                        if (sessionManager2 == null) {
                            AppUtils.throwUninitialized("auth");
                            throw null;
                        }
                        AuthSession loadSession = sessionManager2.store.loadSession();
                        // Remembers which session passed, so kind 0 can take the shortcut for the
                        // same session id.
                        DpiAccountActivity.pendingAccount = loadSession != null ? loadSession.sessionId : null;
                        // Access stays granted without a new check for two minutes.
                        DpiAccountActivity.lastAuthTime = SystemClock.elapsedRealtime() + 120000L;
                        activity2.setResult(-1, new Intent().putExtra("com.cyvevel.autodpi.guest.density", i2).putExtra("dpi_access_version", true));
                        activity2.finish();
                    } else {
                        String str = c.message;
                        // A blank server message falls back to a fixed update prompt.
                        if (StringUtils.isBlank(str)) {
                            str = "请更新 AUTO DPI 后重试";
                        }
                        activity2.finishWithError(str);
                    }
                }
                // On a failed check, a caller that requires login and has no stored session is
                // sent to the login screen instead of getting an error.
                Throwable e = Result.exceptionOrNull(obj3);
                if (e != null) {
                    if (this.requireLogin) {
                        SessionManager sessionManager3 = activity2.auth;
                        if (sessionManager3 == null) {
                            AppUtils.throwUninitialized("auth");
                            throw null;
                        } else if (sessionManager3.store.loadSession() == null) {
                            activity2.waitingFor = 301;
                            activity2.startActivityForResult(new Intent(activity2, AuthActivity.class), 301);
                            return UnitValue.INSTANCE;
                        }
                    }
                    String message = e.getMessage();
                    if (message == null) {
                        message = "暂时无法校验登录";
                    }
                    activity2.finishWithError(message);
                }
                return UnitValue.INSTANCE;
        }
    }
}
