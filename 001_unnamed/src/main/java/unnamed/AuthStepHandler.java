/*
 * Turns an asynchronous Result into screen and state changes for QR sign-in, one-click sign-in,
 * upload transfer, cloud verification and order handling, picking one of eight branches by
 * caseIndex. Each branch casts target and payload to the types it expects and reads Result.value.
 * It treats a Failure instance as an error and anything else as that branch's success type, and
 * returns UnitValue.INSTANCE when it completes. State is shared through fields on the target, such
 * as screen, pendingTicket, ticket, requestPending, authRequested and orderInProgress. The polling
 * branches reschedule themselves, through scheduleQrRefresh or the activity's handler, until a
 * final status arrives.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cyvevel.autodpi.AutomationService;
import com.cyvevel.autodpi.DpiTransferActivity;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.ProActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class AuthStepHandler implements Transformer {
    /**
     * Selects the branch of transform: 0 to 6 pick their own case, and any other value falls
     * through to the order branch at the end.
     */
    public final int caseIndex;
    /**
     * The object the branch acts on, cast per case to AuthActivity, EncryptedLicenseStore,
     * DpiTransferActivity, MainActivity or ProActivity.
     */
    public final Object target;
    /**
     * Case-specific extra data: a status TextView, a ticket string, a PatternHolder, a result
     * callback, a LinearLayout, a ResultReceiver or an order id.
     */
    public final Object payload;

    public AuthStepHandler(Object target, Object payload, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Always builds a case-3 handler, so resultCallback receives the forwarded result and
     * authActivity is finished on success.
     */
    public AuthStepHandler(Transformer resultCallback, AuthActivity authActivity) {
        this.caseIndex = 3;
        this.payload = resultCallback;
        this.target = authActivity;
    }

    @Override // unnamed.ResultCallback
    public final Object transform(Object obj) {
        int i = this.caseIndex;
        // Cases 0 and 1 act only while activity.screen equals 4; once the activity has switched
        // screens, late results are ignored.
        int qrScreen = 4;
        String empty = "";
        // Reused per branch: case 2 treats it as the minimum poll interval in seconds, and case 6
        // treats it as the logged-in flag and clears it to 0.
        int defaultValue = 1;
        UnitValue unit = UnitValue.INSTANCE;
        Object payloadValue = this.payload;
        Object targetValue = this.target;
        switch (i) {
            // Builds the QR sign-in screen from a DeviceCode result, then starts the refresh
            // timer.
            case 0: {
                AuthActivity activity = (AuthActivity) targetValue;
                TextView statusView = (TextView) payloadValue;
                Result wrapper = (Result) obj;
                if (activity.screen == qrScreen) {
                    Object value = wrapper.value;
                    if (!(value instanceof Failure)) {
                        DeviceCode deviceCode = (DeviceCode) value;
                        activity.screen = qrScreen;
                        // The ticket is stored so that case 1 can compare each poll result's
                        // payload against it and drop results belonging to an older code.
                        activity.pendingTicket = deviceCode.ticket;
                        int refreshSeconds = activity.pollDelaySeconds = deviceCode.pollIntervalSeconds;
                        LinearLayout layout = new LinearLayout(activity);
                        layout.setOrientation(1);
                        layout.setGravity(1);
                        TextView titleView = new TextView(activity);
                        titleView.setText("\u624b\u673a\u626b\u63cf\u767b\u5f55");
                        titleView.setTextSize(17.0f);
                        int textColor = AuthActivity.colorText;
                        titleView.setTextColor(textColor);
                        titleView.setGravity(17);
                        titleView.setIncludeFontPadding(false);
                        titleView.setTypeface(titleView.getTypeface(), 1);
                        layout.addView(titleView, AuthActivity.marginParams(activity, -2, 21, 0, 0, 12));
                        ImageView qrView = new ImageView(activity);
                        String verificationUri = deviceCode.verificationUriComplete;
                        // The bitmap is generated at dp(82) pixels square and then shown in an 88
                        // by 88 view with 4 padding on each side, with FIT_CENTER doing the final
                        // scaling.
                        int qrSize = activity.dp(82);
                        QRCodeWriter writer = new QRCodeWriter();
                        BarcodeFormat format = BarcodeFormat.QR_CODE;
                        Pair[] hints = new Pair[2];
                        EncodeHintType marginHint = EncodeHintType.MARGIN;
                        // Margin 1 keeps a one-module quiet zone, and the UTF-8 character set lets
                        // non-ASCII characters in the URI be encoded.
                        Integer margin = 1;
                        hints[0] = new Pair(marginHint, margin);
                        EncodeHintType charsetHint = EncodeHintType.CHARACTER_SET;
                        hints[1] = new Pair(charsetHint, "UTF-8");
                        BitMatrix matrix = AppUtils.encodeQr(writer, verificationUri, format, qrSize, MapUtils.mapOfPairs(hints));
                        Bitmap bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
                        // Fills the bitmap one pixel at a time, so the work is qrSize squared
                        // setPixel calls: opaque black (-16777216 is 0xFF000000) for set modules
                        // and white (-1) otherwise.
                        for (int y = 0; y < qrSize; y++) {
                            for (int x = 0; x < qrSize; x++) {
                                bitmap.setPixel(x, y, matrix.get(x, y) ? -16777216 : -1);
                            }
                        }
                        bitmap.getClass();
                        qrView.setImageBitmap(bitmap);
                        qrView.setContentDescription("\u624b\u673a\u626b\u7801\u767b\u5f55\u4e8c\u7ef4\u7801");
                        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        qrView.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                        qrView.setBackground(activity.createRoundedBackground(-1, 8.0f));
                        int width = activity.dp(88);
                        int height = activity.dp(88);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                        params.gravity = 1;
                        layout.addView(qrView, params);
                        layout.addView(activity.createLabel("\u6821\u9a8c\u7801 ".concat(deviceCode.userCode), 13.0f, textColor));
                        View pollStatusView = activity.createLabel("\u7b49\u5f85\u624b\u673a\u786e\u8ba4\u6388\u6743\u2026", 11.5f, AuthActivity.colorAccent);
                        // The tag lets case 1 find this label again through findViewWithTag on the
                        // decor view, without keeping a reference to it.
                        pollStatusView.setTag("oww-poll-status");
                        layout.addView(pollStatusView);
                        LinearLayout buttonRow = new LinearLayout(activity);
                        buttonRow.setOrientation(0);
                        buttonRow.setGravity(17);
                        View refreshButton = activity.createButton("\u5237\u65b0", false, new AuthActivityTask(activity, 9));
                        refreshButton.setContentDescription("\u5237\u65b0\u4e8c\u7ef4\u7801");
                        int buttonHeight = activity.dp(30);
                        // A width of 0 with weight 1.0 gives both buttons equal shares of the row,
                        // and the end and start margins of dp(2) leave a small gap between them.
                        ViewGroup.MarginLayoutParams refreshParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
                        refreshParams.setMarginEnd(activity.dp(2));
                        refreshButton.setLayoutParams(refreshParams);
                        View backButton = activity.createButton("\u8fd4\u56de", false, new AuthActivityTask(activity, 10));
                        backButton.setContentDescription("\u8fd4\u56de\u8d26\u53f7\u9875");
                        int backButtonHeight = activity.dp(30);
                        ViewGroup.MarginLayoutParams backParams = new LinearLayout.LayoutParams(0, backButtonHeight, 1.0f);
                        backParams.setMarginStart(activity.dp(2));
                        backButton.setLayoutParams(backParams);
                        buttonRow.addView(refreshButton);
                        buttonRow.addView(backButton);
                        buttonRow.setLayoutParams(AuthActivity.marginParams(activity, activity.dp(116), 32, 2, 0, 8));
                        layout.addView(buttonRow);
                        activity.showScreen(layout, true);
                        // The first refresh is scheduled only while the activity is resumed, using
                        // the server's poll interval.
                        if (activity.resumed) {
                            activity.scheduleQrRefresh(refreshSeconds);
                        }
                    }
                    // Failure path: the message goes into the status view passed in as payload, in
                    // the error colour. A successful value yields no exception, so this block is
                    // skipped.
                    Throwable error = Result.exceptionOrNull(value);
                    if (error != null) {
                        statusView.setText(AuthActivity.messageOf(error));
                        statusView.setTextColor(AuthActivity.colorError);
                    }
                }
                return unit;
            }
            // Handles one poll of the QR device code. It applies only while the QR screen is
            // showing and pendingTicket still equals the ticket this poll was started for, so a
            // poll from before a refresh does nothing.
            case 1: {
                AuthActivity activity = (AuthActivity) targetValue;
                String expectedUrl = (String) payloadValue;
                Result wrapper = (Result) obj;
                int warningColor = AuthActivity.colorWarning;
                if (activity.screen == qrScreen && AppUtils.areEqual(activity.pendingTicket, expectedUrl)) {
                    Object value = wrapper.value;
                    handled:
                    {
                        if (!(value instanceof Failure)) {
                            DevicePollResult poll = (DevicePollResult) value;
                            String status = poll.status;
                            switch (status) {
                                // The four final statuses break out of the switch into the expiry
                                // handling below. "authenticated" finishes the activity, and any
                                // other status polls again after the server's interval.
                                case "expired", "failed", "consumed", "cancelled":
                                    break;
                                case "authenticated":
                                    activity.finish();
                                    break handled;
                                default:
                                    activity.scheduleQrRefresh(poll.pollIntervalSeconds);
                                    break handled;
                            }
                            // Clearing the ticket makes any poll still in flight for it fail the
                            // equality check above, so the expiry message is shown only once.
                            activity.pendingTicket = null;
                            TextView statusView = (TextView) activity.getWindow().getDecorView().findViewWithTag("oww-poll-status");
                            if (statusView != null) {
                                statusView.setText("\u4e8c\u7ef4\u7801\u5df2\u5931\u6548\uff0c\u8bf7\u5237\u65b0\u3002");
                                statusView.setTextColor(warningColor);
                            }
                        }
                    }
                    Throwable error = Result.exceptionOrNull(value);
                    if (error != null) {
                        ApiException apiError;
                        if (error instanceof ApiException) {
                            apiError = (ApiException) error;
                        } else {
                            apiError = null;
                        }
                        TextView statusView = (TextView) activity.getWindow().getDecorView().findViewWithTag("oww-poll-status");
                        if (statusView != null) {
                            statusView.setText(AuthActivity.messageOf(error));
                            // A retryable ApiException is shown in the warning colour and polled
                            // again after a fixed 3 seconds. Any other error is shown in the error
                            // colour and stops polling.
                            statusView.setTextColor(apiError == null || !apiError.retryable ? AuthActivity.colorError : warningColor);
                        }
                        if (apiError != null && apiError.retryable) {
                            activity.scheduleQrRefresh(3);
                        }
                    }
                }
                return unit;
            }
            // Polls the one-click login ticket. A result that arrives after the ticket was
            // cleared is dropped.
            case 2: {
                AuthActivity activity = (AuthActivity) targetValue;
                PatternHolder holder = (PatternHolder) payloadValue;
                Result wrapper = (Result) obj;
                Object value = wrapper.value;
                if (activity.ticket == null) {
                    return unit;
                }
                if (!(value instanceof Failure)) {
                    DevicePollResult poll = (DevicePollResult) value;
                    String status = poll.status;
                    // Each of the four final statuses clears the ticket and returns to the home
                    // screen with the same message, while "authenticated" clears it and finishes
                    // the activity.
                    switch (status) {
                        case "expired":
                            activity.ticket = null;
                            activity.showHomeScreen("\u4e00\u952e\u767b\u5f55\u8bf7\u6c42\u5df2\u5931\u6548\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f\u3002");
                            break;
                        case "failed":
                            activity.ticket = null;
                            activity.showHomeScreen("\u4e00\u952e\u767b\u5f55\u8bf7\u6c42\u5df2\u5931\u6548\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f\u3002");
                            break;
                        case "consumed":
                            activity.ticket = null;
                            activity.showHomeScreen("\u4e00\u952e\u767b\u5f55\u8bf7\u6c42\u5df2\u5931\u6548\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f\u3002");
                            break;
                        case "cancelled":
                            activity.ticket = null;
                            activity.showHomeScreen("\u4e00\u952e\u767b\u5f55\u8bf7\u6c42\u5df2\u5931\u6548\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f\u3002");
                            break;
                        case "authenticated":
                            activity.ticket = null;
                            activity.finish();
                            break;
                        default:
                            // For any other status, the poll receiver stored in the holder is
                            // posted again as BackgroundTask(0, callback). The holder must be
                            // filled before the first result arrives, otherwise throwUninitialized
                            // fires.
                            Handler handler = activity.handler;
                            Object receiver = holder.value;
                            if (receiver == null) {
                                AppUtils.throwUninitialized("poll");
                                throw null;
                            }
                            ResultReceiver callback = (ResultReceiver) receiver;
                            BackgroundTask task = new BackgroundTask(0, callback);
                            Object token = AuthActivity.qrToken;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            int seconds = poll.pollIntervalSeconds;
                            // postAtTime works against uptimeMillis, and intervals below 1 second
                            // are raised to 1. For example, pollIntervalSeconds 0 gives now plus
                            // 1000 ms, and 5 gives now plus 5000 ms. Posts are tagged with
                            // AuthActivity.qrToken.
                            handler.postAtTime(task, token, (seconds >= 1 ? seconds : defaultValue) * 1000L + uptimeMillis);
                            break;
                    }
                }
                // Any failure ends one-click sign-in: the ticket is cleared and the home screen
                // shows a different "unavailable" message.
                if (Result.exceptionOrNull(value) != null) {
                    activity.ticket = null;
                    activity.showHomeScreen("\u4e00\u952e\u767b\u5f55\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f\u3002");
                }
                return unit;
            }
            // Forwards the sign-in result to the callback and reduces a successful AuthSession to
            // unit, so the callback only learns success or the Failure. The activity is finished
            // only on success, after the callback has run.
            case 3: {
                Transformer callback = (Transformer) payloadValue;
                Activity activity = (AuthActivity) targetValue;
                Result wrapper = (Result) obj;
                Object value = wrapper.value;
                if (!(value instanceof Failure)) {
                    AuthSession session = (AuthSession) value;
                    value = unit;
                }
                // Wraps either unit or the original Failure object, so the callback's error path
                // sees the same Failure.
                callback.transform(new Result(value));
                if (!(wrapper.value instanceof Failure)) {
                    activity.finish();
                }
                return unit;
            }
            // Applies a membership query result to the license store and reports it to the
            // callback.
            case 4: {
                EncryptedLicenseStore client = (EncryptedLicenseStore) targetValue;
                Transformer resultCallback = (Transformer) payloadValue;
                Object value = ((Result) obj).value;
                if (!(value instanceof Failure)) {
                    // optBoolean reads a missing or non-boolean key as false, so such a response
                    // counts as a non-member.
                    boolean membership = ((JSONObject) value).optBoolean("membership");
                    client.setMembership(true, membership);
                    if (membership) {
                        // A member clears pending_order in the dpi_settings preferences (mode 0 is
                        // MODE_PRIVATE). commit writes synchronously before the callback is told
                        // true.
                        client.context.getSharedPreferences("dpi_settings", 0).edit().putString("pending_order", "").commit();
                    }
                    Boolean flag = membership;
                    resultCallback.transform(new Result(flag));
                }
                Throwable error = Result.exceptionOrNull(value);
                if (error != null) {
                    // On failure the callback is reached only through reportError. On success it
                    // receives the Boolean at the line above.
                    EncryptedLicenseStore.reportError(client, resultCallback, error);
                }
                return unit;
            }
            // Handles the upload-transfer QR response. requestPending is cleared first, so a new
            // request is possible whatever the outcome.
            case 5: {
                DpiTransferActivity activity = (DpiTransferActivity) targetValue;
                LinearLayout layout = (LinearLayout) payloadValue;
                Result wrapper = (Result) obj;
                activity.requestPending = false;
                Object result = wrapper.value;
                qrReady:
                {
                    if (!(result instanceof Failure)) {
                        JSONObject object = (JSONObject) result;
                        String token = object.optString("token");
                        String url = object.optString("url");
                        token.getClass();
                        // The token must match the lazily held sha256Pattern, and the URL must
                        // start with the fixed receive-page prefix. Failing either check falls
                        // through to the "abnormal response" status text below instead of showing
                        // a code.
                        if (((Pattern) DpiTransferActivity.sha256Pattern.value).matcher(token).matches()) {
                            url.getClass();
                            if (url.startsWith("https://transfer.example/app/auto-dpi/receive.php?t=")) {
                                activity.transferId = token;
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // The expiry is held on the elapsedRealtime clock. expires_in is
                                // in seconds and defaults to 900 when absent, so the default is
                                // 900000 ms from now.
                                activity.qrExpiresAt = object.optInt("expires_in", 900) * 1000L + elapsedRealtime;
                                ViewFactory ui = activity.ui;
                                if (ui == null) {
                                    AppUtils.throwUninitialized("ui");
                                    throw null;
                                }
                                ui.addLabel(layout, "\u7528\u624b\u673a\u626b\u7801\uff0c\u767b\u5f55\u540c\u4e00 EXAMPLE \u8d26\u53f7\u540e\u9009\u62e9 APK\u3002");
                                QRCodeWriter writer = new QRCodeWriter();
                                BarcodeFormat format = BarcodeFormat.QR_CODE;
                                // This code uses a wider quiet zone (3 modules) than the sign-in
                                // QR and sets no character-set hint.
                                Map map = Collections.singletonMap(EncodeHintType.MARGIN, 3);
                                map.getClass();
                                BitMatrix matrix = AppUtils.encodeQr(writer, url, format, 256, map);
                                // 65536 is 256 times 256. Index pixel maps to x = pixel % 256 and
                                // y = pixel / 256, the row-major order createBitmap(int[], w, h)
                                // expects. For example, pixel 300 becomes x 44, y 1.
                                int[] pixels = new int[65536];
                                for (int pixel = 0; pixel < 65536; pixel++) {
                                    pixels[pixel] = matrix.get(pixel % 256, pixel / 256) ? -16777216 : -1;
                                }
                                Bitmap bitmap = Bitmap.createBitmap(pixels, 256, 256, Bitmap.Config.ARGB_8888);
                                bitmap.getClass();
                                ImageView view = new ImageView(activity);
                                view.setImageBitmap(bitmap);
                                view.setContentDescription("\u624b\u673a\u4e0a\u4f20\u4e8c\u7ef4\u7801");
                                ViewFactory ui1 = activity.ui;
                                if (ui1 == null) {
                                    AppUtils.throwUninitialized("ui");
                                    throw null;
                                }
                                int widthPx = ui1.dp(144);
                                ViewFactory ui2 = activity.ui;
                                if (ui2 == null) {
                                    AppUtils.throwUninitialized("ui");
                                    throw null;
                                }
                                int heightPx = ui2.dp(144);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPx, heightPx);
                                params.gravity = 17;
                                // Inserted at child index 1, directly after the layout's first
                                // child, rather than appended at the end.
                                layout.addView(view, 1, params);
                                TextView statusView = activity.statusView;
                                if (statusView == null) {
                                    AppUtils.throwUninitialized("status");
                                    throw null;
                                }
                                statusView.setText("\u7b49\u5f85\u624b\u673a\u626b\u7801");
                                // Polling for the upload begins only after the code and status are
                                // on screen.
                                activity.schedulePoll();
                                break qrReady;
                            }
                        }
                        TextView statusView = activity.statusView;
                        if (statusView == null) {
                            AppUtils.throwUninitialized("status");
                            throw null;
                        }
                        statusView.setText("\u4e8c\u7ef4\u7801\u54cd\u5e94\u5f02\u5e38\uff0c\u8bf7\u5237\u65b0");
                    }
                }
                // Request failure: the exception message is shown, or a fixed fallback text when
                // the message is null.
                Throwable error = Result.exceptionOrNull(result);
                if (error != null) {
                    TextView statusView = activity.statusView;
                    if (statusView == null) {
                        AppUtils.throwUninitialized("status");
                        throw null;
                    }
                    String message = error.getMessage();
                    statusView.setText(message == null ? "\u65e0\u6cd5\u751f\u6210\u4e8c\u7ef4\u7801" : message);
                }
                return unit;
            }
            // Handles the cloud verification result. authRequested is cleared before the
            // destroyed check, so the flag resets even when the result is dropped.
            case 6: {
                MainActivity activity = (MainActivity) targetValue;
                ResultReceiver callback = (ResultReceiver) payloadValue;
                Result wrapper = (Result) obj;
                activity.authRequested = false;
                if (!activity.isDestroyed()) {
                    DpiSettings settings = activity.settings;
                    if (settings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    Object result = wrapper.value;
                    Throwable error = Result.exceptionOrNull(result);
                    String message;
                    if (error != null) {
                        message = error.getMessage();
                    } else {
                        message = null;
                    }
                    // An empty string is stored on success or when the error has no message, so an
                    // earlier error is overwritten in both cases.
                    settings.setLastError(message != null ? message : empty);
                    UpdateChecker updates = activity.updates;
                    if (updates == null) {
                        AppUtils.throwUninitialized("updates");
                        throw null;
                    }
                    // Logged in is true only when the call succeeded and the session store holds a
                    // session. A failure or a null session clears defaultValue to 0.
                    boolean failed = result instanceof Failure;
                    if (!failed) {
                        SessionManager auth = activity.auth;
                        if (auth == null) {
                            AppUtils.throwUninitialized("auth");
                            throw null;
                        }
                        if (auth.store.getSession() == null) {
                            defaultValue = 0;
                        }
                    } else {
                        defaultValue = 0;
                    }
                    updates.setLoggedIn(defaultValue != 0);
                    Throwable failure = Result.exceptionOrNull(result);
                    CloudPolicy policy;
                    if (failure != null) {
                        policy = AppUtils.policyFromError(failure);
                    } else {
                        policy = null;
                    }
                    // policyFromError derives a CloudPolicy from the failure. If its reason is one
                    // of the two listed values, the app disables itself, clears the preview
                    // deadline, sends "restore" and shows a non-cancelable dialog with the policy
                    // message.
                    if (kotlin.collections.CollectionsKt.contains(CollectionUtils.listOf(new String[]{"app_signature_invalid", "app_seal_invalid"}), policy != null ? policy.reason : null)) {
                        DpiSettings settings2 = activity.settings;
                        if (settings2 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        settings2.setEnabled(false);
                        DpiSettings settings3 = activity.settings;
                        if (settings3 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        settings3.setPreviewUntil(0L);
                        int serviceState = AutomationService.DEFAULT_FLAGS;
                        AppUtils.sendServiceCommand(activity, "restore");
                        new AlertDialog.Builder(activity)
                            .setTitle("\u4e91\u63a7\u6821\u9a8c\u672a\u901a\u8fc7")
                            .setMessage(policy != null ? policy.message : null)
                            .setCancelable(false)
                            .setPositiveButton("\u9000\u51fa", new DialogClickListener(activity, 4))
                            .show();
                    } else {
                        // The receiver is called only on success. The "refresh" command is then
                        // sent unless the settings are disabled and lastError is blank, so it goes
                        // out when enabled or when an error was just recorded.
                        if (!failed) {
                            callback.call();
                        }
                        DpiSettings settings2 = activity.settings;
                        if (settings2 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        if (!settings2.prefs.getBoolean("enabled", false)) {
                            DpiSettings settings3 = activity.settings;
                            if (settings3 == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            if (StringUtils.isBlank(settings3.getLastError())) {
                                return unit;
                            }
                        }
                        int serviceState = AutomationService.DEFAULT_FLAGS;
                        AppUtils.sendServiceCommand(activity, "refresh");
                    }
                }
                return unit;
            }
            // Handles an order step for ProActivity, and only while the activity is not destroyed.
            default: {
                ProActivity activity = (ProActivity) targetValue;
                String orderId = (String) payloadValue;
                Result wrapper = (Result) obj;
                int defaultFlags = ProActivity.DEFAULT_FLAGS;
                if (!activity.isDestroyed()) {
                    Object value = wrapper.value;
                    boolean failed = value instanceof Failure;
                    // A failure ends the order attempt and shows the error message in the status
                    // view if that view exists.
                    if (failed) {
                        activity.orderInProgress = false;
                        TextView statusView = activity.statusView;
                        if (statusView != null) {
                            Throwable error = Result.exceptionOrNull(value);
                            statusView.setText(error != null ? error.getMessage() : null);
                        }
                    } else {
                        Boolean no = Boolean.FALSE;
                        // On success the value is a Boolean. true ends the attempt and opens the
                        // payment page. false leaves orderInProgress set and enqueues
                        // BackgroundTask(11, 0, repo, orderId) with PaymentCallback(activity, 1).
                        if ((Boolean) (failed ? no : value)) {
                            activity.orderInProgress = false;
                            activity.showPaymentPage();
                        } else {
                            SessionManager repo = activity.auth;
                            if (repo == null) {
                                AppUtils.throwUninitialized("auth");
                                throw null;
                            }
                            repo.enqueue(new PaymentCallback(activity, 1), new BackgroundTask(11, 0, repo, orderId));
                        }
                    }
                }
                return unit;
            }
        }
    }
}
