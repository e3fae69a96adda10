package unnamed;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;

import com.cyvevel.autodpi.auth.AuthActivity;

/**
 * Handles the result of a session check on the auth screen. On success the payload is a pair whose
 * second element is a cloud policy; that policy may open the app-status view or refresh the
 * account page. On failure the error leads to one of three things: a policy view, a forced-logout
 * dialog for the session_replaced code, or an error message on the account page when no session is
 * left. Afterwards, while the activity is resumed, logged in and still holding a session, it
 * schedules the next refreshSession on the main handler. In every other case it clears the
 * verifying flag.
 */
public final class AuthResultCallback implements Transformer {
    public final AuthActivity activity;
    /**
     * When true, a valid result seen on screen 1 re-renders the account page with a notice that
     * the account data was refreshed.
     */
    public final boolean refreshOnValid;

    public AuthResultCallback(AuthActivity activity, boolean refreshOnValid) {
        this.activity = activity;
        this.refreshOnValid = refreshOnValid;
    }

    @Override
    public final Object transform(Object obj) {
        Result result = (Result) obj;
        Object payload = result.value;
        AuthActivity activity = this.activity;

        if (!(payload instanceof Failure)) {
            Pair pair = (Pair) payload;
            CloudPolicy cloud = AppUtils.checkPolicy((CloudPolicy) pair.second);
            // A blocked app or a required update takes priority over the refresh notice.
            if (!cloud.allowed || cloud.updateRequired) {
                activity.showAppStatus(cloud);
            } else if (refreshOnValid && activity.screen == 1) {
                activity.showAccountPage("登录状态有效，账号资料已刷新。");
            }
        }

        // For a failed payload this yields the error that drives the branches below.
        Throwable throwable = Result.exceptionOrNull(payload);

        if (throwable != null) {
            ApiException apiError;
            if (throwable instanceof ApiException) {
                apiError = (ApiException) throwable;
            } else {
                apiError = null;
            }

            // A policy carried inside the error wins over the error-code checks.
            CloudPolicy policy = AppUtils.policyFromError(throwable);
            if (policy != null) {
                activity.showAppStatus(policy);
            } else if (AppUtils.areEqual(apiError != null ? apiError.code : null, "session_replaced")) {
                // The dialog is shown only on a live activity. The local session is cleared first,
                // so the device is logged out even if the user picks the later option.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    SessionManager authRepository = activity.repository;
                    if (authRepository == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }
                    authRepository.session.clear();
                    new AlertDialog.Builder(activity)
                            .setTitle("账号已在另一台设备登录")
                            .setMessage("本设备已自动退出。平台明确禁止共享账号；如非本人操作，请重新登录并检查账号安全。不同 EXAMPLE 应用不受影响。")
                            .setCancelable(false).setPositiveButton("一键登录", new DialogClickListener(activity, 2))
                            .setNegativeButton("稍后", new DialogClickListener(activity, 3)).show();
                }
            } else {
                SessionManager authRepository = activity.repository;
                if (authRepository == null) {
                    AppUtils.throwUninitialized("repository");
                    throw null;
                }

                // The error text replaces the account page only when no session remains; with a
                // session still present, the current page is kept.
                if (authRepository.session.currentSession() == null) {
                    activity.showAccountPage(AuthActivity.errorMessage(throwable));
                }
            }
        }

        boolean resumed = activity.resumed;
        Handler mainHandler = activity.handler;
        if (resumed && activity.loggedIn) {
            SessionManager authRepository2 = activity.repository;
            if (authRepository2 == null) {
                AppUtils.throwUninitialized("repository");
                throw null;
            }

            if (authRepository2.session.currentSession() != null) {
                Object updateToken = AuthActivity.UPDATE_TOKEN;
                // Removing earlier callbacks posted under the same token leaves at most one
                // pending refresh. 300000 ms places it five minutes after the current uptime.
                mainHandler.removeCallbacksAndMessages(updateToken);
                mainHandler.postAtTime(() -> activity.refreshSession(false), updateToken, SystemClock.uptimeMillis() + 300000L);
            } else {
                // Without a session no refresh is scheduled and the verification cycle ends.
                activity.verifying = false;
            }
        } else {
            activity.verifying = false;
        }

        return UnitValue.INSTANCE;
    }
}
