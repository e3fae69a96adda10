/*
 * Routes the Pro screen's actions and payment results by an integer mode. call() opens sign-in,
 * starts a purchase through the alipay or wxpay channel, refreshes entitlements, or finishes the
 * activity. transform(Object) treats mode 5 as the result of an entitlement refresh and any other
 * mode as a newly created order. It records the order in the activity's settings and schedules
 * follow-up checks through the activity's handler and refreshRunnable. Both result paths clear
 * orderInProgress and skip all UI work once the activity is destroyed or finishing.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.cyvevel.autodpi.AutomationService;
import com.cyvevel.autodpi.ProActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import org.json.JSONObject;

public final class ProAction implements ResultReceiver, Transformer {
    public final int mode;
    public final ProActivity activity;

    public ProAction(ProActivity proActivity, int i) {
        this.mode = i;
        this.activity = proActivity;
    }

    @Override
    public Object call() {
        // Modes 0 to 3 map to sign-in, the two payment channels and an entitlement refresh; any
        // other value finishes the activity.
        switch (this.mode) {
            case 0:
                int i = ProActivity.DEFAULT_FLAGS;
                this.activity.startActivity(new Intent(this.activity, AuthActivity.class));
                return UnitValue.INSTANCE;
            case 1:
                int i2 = ProActivity.DEFAULT_FLAGS;
                this.activity.startPurchase("alipay");
                return UnitValue.INSTANCE;
            case 2:
                int Intrinsics2 = ProActivity.DEFAULT_FLAGS;
                this.activity.startPurchase("wxpay");
                return UnitValue.INSTANCE;
            case 3:
                int i4 = ProActivity.DEFAULT_FLAGS;
                this.activity.refreshEntitlements();
                return UnitValue.INSTANCE;
            default:
                int i5 = ProActivity.DEFAULT_FLAGS;
                this.activity.finish();
                return UnitValue.INSTANCE;
        }
    }

    @Override
    public Object transform(Object obj) {
        try {
            switch (this.mode) {
                case 5:
                    ProActivity proActivity = this.activity;
                    // Cleared before the lifecycle check, so the flag is reset even when the
                    // result arrives after the activity has closed.
                    proActivity.orderInProgress = false;
                    if (!proActivity.isDestroyed() && !proActivity.isFinishing()) {
                        Object obj2 = ((Result) obj).value;
                        if (!(obj2 instanceof Failure)) {
                            Boolean bool = (Boolean) (obj2 instanceof Failure ? Boolean.FALSE : obj2);
                            // true means Pro is now active. The saved payment target is then
                            // cleared both in memory and in preferences, where an empty string
                            // stands for no target.
                            if (bool.booleanValue()) {
                                proActivity.paymentTarget = null;
                                DpiSettings settings2 = proActivity.settings;
                                if (settings2 == null) {
                                    AppUtils.throwUninitialized("settings");
                                    throw null;
                                }
                                SharedPreferences.Editor edit = settings2.prefs.edit();
                                edit.putString("payment_target", "");
                                // commit() writes synchronously, so the cleared target is stored
                                // before the layout is rebuilt.
                                edit.commit();
                            }
                            proActivity.buildLayout();
                            TextView textView = proActivity.statusView;
                            if (textView != null) {
                                Object obj3 = ((Result) obj).value;
                                Boolean bool2 = (Boolean) (obj3 instanceof Failure ? Boolean.FALSE : obj3);
                                // true shows Pro as activated; false shows that the payment
                                // platform has not confirmed yet.
                                textView.setText(bool2.booleanValue() ? "Pro 已激活" : "等待支付平台确认");
                            }
                        } else {
                            TextView textView2 = proActivity.statusView;
                            if (textView2 != null) {
                                Throwable error = Result.exceptionOrNull(obj2);
                                // On failure, the error's message becomes the status text, or null
                                // when there is no error.
                                textView2.setText(error != null ? error.getMessage() : null);
                            }
                        }
                        DpiSettings settings22 = proActivity.settings;
                        if (settings22 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        // The time elapsed since the order was stored picks the retry interval. An
                        // order created 2 minutes ago gives 120000 ms, which is under 300000, so
                        // the next check is in 15000 ms; at 10 minutes the interval is 60000 ms.
                        // With no stored time, the default 0 makes the elapsed time the whole
                        // clock value, which is over a day, so no check is scheduled. A negative
                        // difference also schedules none.
                        long j = settings22.prefs.getLong("order_created", 0L);
                        long currentTimeMillis = System.currentTimeMillis() - j;
                        // Poll every 15 s for the first 5 minutes, then every minute, for up to a day
                        Long valueOf = (currentTimeMillis < 0 || currentTimeMillis >= 86400000) ? null : currentTimeMillis < 300000 ? 15000L : 60000L;
                        // Another check is queued only while the activity is resumed, a pending
                        // order is set, and the order is less than a day old.
                        if (proActivity.resumed) {
                            DpiSettings settings23 = proActivity.settings;
                            if (settings23 == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            if (!StringUtils.isBlank(settings23.getPendingOrder()) && valueOf != null) {
                                proActivity.handler.postDelayed(proActivity.refreshRunnable, valueOf.longValue());
                            }
                        }
                    }
                    return UnitValue.INSTANCE;
                default:
                    ProActivity proActivity2 = this.activity;
                    // Cleared before the lifecycle check, so every finished order request releases
                    // the flag.
                    proActivity2.orderInProgress = false;
                    if (!proActivity2.isDestroyed() && !proActivity2.isFinishing()) {
                        Object obj4 = ((Result) obj).value;
                        if (!(obj4 instanceof Failure)) {
                            JSONObject jSONObject = (JSONObject) obj4;
                            DpiSettings settings24 = proActivity2.settings;
                            if (settings24 == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            // getString throws JSONException when a key is missing. The catch
                            // below rethrows it unchecked. If order_no is missing, nothing is
                            // saved; if target is missing, the order number, creation time and
                            // user are already stored.
                            String string = jSONObject.getString("order_no");
                            settings24.setPendingOrder(string);
                            DpiSettings settings25 = proActivity2.settings;
                            if (settings25 == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            long currentTimeMillis2 = System.currentTimeMillis();
                            SharedPreferences.Editor edit2 = settings25.prefs.edit();
                            // Mode 5 later reads this creation time to choose between the 15 s and
                            // 60 s intervals and to stop after a day.
                            edit2.putLong("order_created", currentTimeMillis2);
                            edit2.commit();
                            DpiSettings settings26 = proActivity2.settings;
                            if (settings26 == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            SessionManager authSession = proActivity2.auth;
                            if (authSession == null) {
                                AppUtils.throwUninitialized("auth");
                                throw null;
                            }
                            AuthSession current = authSession.store.loadSession();
                            // The order is tied to the signed-in user's id, or to 0 when no
                            // session is stored.
                            long j2 = current != null ? current.user.userId : 0L;
                            SharedPreferences.Editor edit3 = settings26.prefs.edit();
                            edit3.putLong("order_user", j2);
                            edit3.commit();
                            String string2 = jSONObject.getString("target");
                            proActivity2.paymentTarget = string2;
                            DpiSettings settings27 = proActivity2.settings;
                            if (settings27 == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            // A null target is saved as an empty string, the same value mode 5
                            // writes when it clears the target.
                            if (string2 == null) {
                                string2 = "";
                            }
                            SharedPreferences.Editor edit4 = settings27.prefs.edit();
                            edit4.putString("payment_target", string2);
                            edit4.commit();
                            int i = AutomationService.DEFAULT_FLAGS;
                            // Tells the background service to refresh, rebuilds the screen for the
                            // pending order, and schedules the first check in 15 s, matching the
                            // early polling interval.
                            AppUtils.sendServiceCommand(proActivity2, "refresh");
                            proActivity2.buildLayout();
                            proActivity2.handler.postDelayed(proActivity2.refreshRunnable, 15000L);
                        }
                        // A failed order request only updates the status text; no order data is
                        // written.
                        Throwable error2 = Result.exceptionOrNull(obj4);
                        if (error2 != null) {
                            TextView textView3 = proActivity2.statusView;
                            if (textView3 != null) {
                                textView3.setText(error2.getMessage());
                            }
                        }
                    }
                    return UnitValue.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
