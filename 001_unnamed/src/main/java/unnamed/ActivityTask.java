/*
 * Runs one of two callbacks on an Activity when a result arrives, picked by kind. Kind 0 treats
 * the activity as the per-app DPI screen and starts a background DpiTask for the given app unless
 * that screen is already busy. Any other kind treats the activity as the auth screen and handles a
 * Result. A success carries a Pair whose second element goes through the policy check. A failure
 * may become a blocking policy dialog, a session-replaced dialog or an error message. Afterwards
 * the auth branch either clears its verifying flag or schedules the next session refresh five
 * minutes out.
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;

import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

public final class ActivityTask implements Transformer {
    public final Activity activity;
    public final boolean notifyHome;
    public final int kind;

    public ActivityTask(Activity activity, boolean notifyHome, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.notifyHome = notifyHome;
    }

    @Override
    public final Object transform(Object wrapper) {
        UnitValue unit = UnitValue.INSTANCE;
        switch (kind) {
            case 0: {
                AppDpiActivity anchor = (AppDpiActivity) activity;
                DpiApp target = (DpiApp) wrapper;
                
                // The busy flag stops a second tap from starting another apply while one is
                // running; notifyHome is passed on to ApplyCallback unchanged.
                if (!anchor.busy) {
                    anchor.runBackground(null, new DpiTask(anchor, target, 4), new ApplyCallback(notifyHome, anchor, target));
                }
                return unit;
            }
            default: {
                AuthActivity self = (AuthActivity) activity;
                Result result = (Result) wrapper;
                Object value = result.value;
                // The value is read as a Pair only when it is not a Failure. A policy that is not
                // allowed, or that requires an update, shows the blocking dialog. Otherwise the
                // home screen is shown only when notifyHome is set and screen is 1.
                if (!(value instanceof Failure)) {
                    Pair pair = (Pair) value;
                    CloudPolicy policy = AppUtils.checkPolicy((CloudPolicy) pair.second);
                    if (policy.allowed && !policy.updateRequired) {
                        if (notifyHome && self.screen == 1) {
                            self.showHomeScreen("登录状态有效，账号资料已刷新。");
                        }
                    } else {
                        self.showBlockedDialog(policy);
                    }
                }
                // Failure cases are checked in order: a policy derived from the error comes first,
                // then the session_replaced API code, then a plain message that is shown only when
                // no session remains.
                Throwable throwable = Result.exceptionOrNull(value);
                if (throwable != null) {
                    ApiException apiException = (throwable instanceof ApiException) ? ((ApiException) throwable) : null;

                    CloudPolicy errorPolicy = AppUtils.policyFromError(throwable);
                    if (errorPolicy != null) {
                        self.showBlockedDialog(errorPolicy);
                    } else if (AppUtils.areEqual(apiException != null ? apiException.code : null, (Object) "session_replaced")) {
                        // The stored session is cleared before the non-cancelable dialog appears,
                        // so the user is logged out whichever button is pressed; a finishing or
                        // destroyed activity gets neither.
                        if (!self.isFinishing() && !self.isDestroyed()) {
                            self.repository.session.clear();
                            DialogBuilder b = new DialogBuilder(self);
                            b.title = "账号已在另一台设备登录";
                            b.message = "本设备已自动退出。平台明确禁止共享账号；如非本人操作，请重新登录并检查账号安全。不同 ACME 应用不受影响。";
                            b.cancelable = false;
                            b.setPositiveButton("一键登录", new DialogClickListener(self, 2));
                            b.setNegativeButton("稍后", new DialogClickListener(self, 3));
                            new MessageDialog(self, b).show();
                        }
                    } else if (self.repository.session.current() == null) {
                        self.showHomeScreen(AuthActivity.messageOf(throwable));
                    }
                }
                // The refresh loop stops here when the screen is not resumed, the user is not
                // logged in or no session exists, and verification is marked finished.
                if (!self.resumed || !self.loggedIn || self.repository.session.current() == null) {
                    self.verifying = false;
                    return unit;
                }
                // gateToken tags the pending refresh, so removeCallbacksAndMessages first drops
                // any earlier one and each result leaves at most one scheduled. postAtTime counts
                // uptime, so 300000 ms is five minutes of awake time.
                Object token = AuthActivity.gateToken;
                self.handler.removeCallbacksAndMessages(token);
                self.handler.postAtTime(() -> self.refreshSession(false), token, SystemClock.uptimeMillis() + 300000L);
                return unit;
            }
        }
    }
}
