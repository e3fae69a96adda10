/*
 * Does one of several jobs chosen by kind, either as a Runnable or through call(). In call(), kind
 * 0 posts the access token and an optional payment method to the account API, retrying once with a
 * refreshed token on access_expired; other kinds step the typed DPI by value within limits derived
 * from the physical DPI. run() either refreshes ProActivity's entitlement or reads the display
 * density and hands the result, or a Failure, to MainActivity's main handler.
 */
package unnamed;

import android.widget.EditText;

import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.ProActivity;

import org.json.JSONObject;

/**
 * ResultReceiver chosen by kind: 0 sends an authenticated API request, and any other kind steps the DPI
 * text field by value.
 */
public final class BackgroundTask implements ResultReceiver, Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * First argument to requestJson for kind 0; for other call() kinds, the signed step added to
     * the field's DPI.
     */
    public final int value;

    public BackgroundTask(int value, int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.value = value;
    }

    // Runnable form: kind 3 reads the density for MainActivity, kind 4 refreshes ProActivity's entitlement.
    public BackgroundTask(int kind, Object target) {
        this(0, kind, target, null);
    }

    @Override
    public final void run() {
        if (this.kind == 4) {
            ((ProActivity) this.first).refreshEntitlement();
            return;
        }
        // Any kind other than 4 takes this path, so first must then be a MainActivity.
        MainActivity activity = (MainActivity) this.first;
        Object result;
        try {
            result = activity.deviceManager.getDisplayDensity();
        } catch (Throwable e) {
            result = new Failure(e);
        }
        // The density is read on the calling thread; only the UI work is posted to the main
        // thread.
        activity.mainHandler.post(new UiTask(activity, result, 4));
    }

    @Override // unnamed.ResultReceiver
    public final Object call() {
        try {
        switch (this.kind) {
            case 0:
                SessionManager repository = (SessionManager) this.first;
                String paymentMethod = (String) this.second;
                AuthSession session = repository.store.loadSession();
                if (session != null) {
                    JSONObject body = new JSONObject().put("access_token", session.accessToken);
                    if (!StringUtils.isNullOrEmpty(paymentMethod)) {
                        body.put("payment_method", paymentMethod);
                    }
                    try {
                        return repository.client.requestJson(this.value, body, "https://accounts.example/app/auto-dpi/api.php");
                    } catch (ApiException error) {
                        // an expired token is refreshed once and the request repeated
                        if (AppUtils.areEqual(error.code, "access_expired")) {
                            body.put("access_token", repository.refreshSession(session).accessToken);
                            return repository.client.requestJson(this.value, body, "https://accounts.example/app/auto-dpi/api.php");
                        }
                        repository.handleAuthError(error);
                        throw error;
                    }
                } else {
                    // With no stored session no request is sent, and the caller gets a
                    // login_required error with status 401.
                    throw new ApiException("login_required", "请先登录统一账号", 401, false, null, null, 48);
                }
            default:
                EditText field = (EditText) this.first;
                MainActivity activity = (MainActivity) this.second;
                Integer typedDpi = NumberParser.parseIntOrNull(field.getText().toString());
                // An empty or non-numeric field falls back to the saved default DPI.
                int defaultDpi = typedDpi != null ? typedDpi : activity.settings.getDefaultDpi();
                int step = defaultDpi + this.value;
                int physicalDpi = activity.settings.getPhysicalDpi();
                // The allowed range is half to one and a half times the physical DPI, clamped to
                // 120..640. E.g. physical 440 gives 220..640, so 400 plus a step of 20 shows 420,
                // while a result outside the range leaves the field unchanged.
                int minDpi = Math.max(120, physicalDpi / 2);
                int maxDpi = Math.min(640, (physicalDpi * 3) / 2);
                if (step >= minDpi && step <= maxDpi) {
                    field.setText(String.valueOf(step));
                }
                return UnitValue.INSTANCE;
        }
        } catch (Throwable thrown) {
            // Checked exceptions (ApiException, IOException, JSONException) leave unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
