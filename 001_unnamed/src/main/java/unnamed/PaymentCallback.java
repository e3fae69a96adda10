/*
 * Handles the result of an asynchronous payment call for ProActivity: mode 0 for a payment status
 * check, any other mode for order creation. Both branches first clear orderInProgress, then act
 * only while the activity is neither destroyed nor finishing. They store order and payment state
 * in the settings preferences, redraw the payment page and status text, and post refreshRunnable
 * on the activity handler to poll again.
 */
package unnamed;

import android.widget.TextView;

import com.cyvevel.autodpi.ProActivity;

import org.json.JSONObject;

public final class PaymentCallback implements Transformer {
    public final int mode;
    public final ProActivity activity;

    public PaymentCallback(ProActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object transform(Object o) {
        try {
            ProActivity activity = this.activity;
            Result result = (Result) o;
            switch (mode) {
                case 0:
                    // payment status check finished
                    activity.orderInProgress = false;
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        Object value = result.value;
                        if (!(value instanceof Failure)) {
                            // A true result means payment is confirmed, so the payment target is
                            // cleared both in memory and in preferences before the page is
                            // redrawn.
                            if ((Boolean) value) {
                                activity.paymentTarget = null;
                                activity.settings.prefs.edit().putString("payment_target", "").commit();
                            }
                            activity.showPaymentPage();
                            TextView statusView = activity.statusView;
                            if (statusView != null) {
                                statusView.setText(((Boolean) value).booleanValue() ? "Pro 已激活" : "等待支付平台确认");
                            }
                        } else {
                            // A failed check shows its error message in the status view.
                            TextView statusView = activity.statusView;
                            if (statusView != null) {
                                Throwable error = Result.exceptionOrNull(value);
                                statusView.setText(error != null ? error.getMessage() : null);
                            }
                        }
                        // The poll interval depends on the order's age: every 15 s under 5
                        // minutes, every 60 s up to 24 hours, then no more polling. Example: 2
                        // minutes gives 15000 ms and 3 hours gives 60000 ms. A missing
                        // order_created reads as 0, so elapsed is huge and nothing is scheduled. A
                        // negative elapsed also stops polling.
                        long createdAt = activity.settings.prefs.getLong("order_created", 0L);
                        long elapsed = System.currentTimeMillis() - createdAt;
                        Long nextDelay;
                        if (elapsed >= 0L && elapsed < 86400000L) {
                            if (elapsed < 300000L) {
                                nextDelay = 15000L;
                            } else {
                                nextDelay = 60000L;
                            }
                        } else {
                            nextDelay = null;
                        }
                        // Reschedules only while the activity is resumed and a pending order is
                        // still stored; failed checks reschedule too.
                        if (activity.resumed) {
                            if (!StringUtils.isBlank(activity.settings.getPendingOrder()) && nextDelay != null) {
                                activity.handler.postDelayed(activity.refreshRunnable, nextDelay.longValue());
                            }
                        }
                    }
                    return UnitValue.INSTANCE;
                default:
                    // order creation finished
                    activity.orderInProgress = false;
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        Object value = result.value;
                        if (!(value instanceof Failure)) {
                            JSONObject json = (JSONObject) value;
                            // A missing order_no or target makes getString throw out of transform
                            // after orderInProgress is cleared, possibly after earlier preference
                            // writes.
                            activity.settings.setPendingOrder(json.getString("order_no"));
                            // The creation time drives the polling interval in the status branch;
                            // the stored user id is 0 when there is no session.
                            activity.settings.prefs.edit().putLong("order_created", System.currentTimeMillis()).commit();
                            AuthSession session = activity.auth.store.currentSession();
                            long userId = session != null ? session.user.userId : 0L;
                            activity.settings.prefs.edit().putLong("order_user", userId).commit();
                            String target = json.getString("target");
                            activity.paymentTarget = target;
                            // A null target is stored as an empty string, the same value a
                            // confirmed payment writes.
                            activity.settings.prefs.edit().putString("payment_target", target != null ? target : "").commit();
                            // Once the order is saved, the service is asked to refresh and the
                            // first status poll is posted 15 s later.
                            AppUtils.sendServiceCommand(activity, "refresh");
                            activity.showPaymentPage();
                            activity.handler.postDelayed(activity.refreshRunnable, 15000L);
                        }
                        // A failed order creation shows its message in the status view.
                        Throwable error = Result.exceptionOrNull(value);
                        if (error != null) {
                            TextView statusView = activity.statusView;
                            if (statusView != null) {
                                statusView.setText(error.getMessage());
                            }
                        }
                    }
                    return UnitValue.INSTANCE;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
