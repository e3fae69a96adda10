/*
 * A single callback type that does one of several jobs in the auth, login, membership and order
 * flows, chosen by kind. Kinds 3 and 4 use call(): kind 3 asks ApiClient for a device-login
 * ticket's status and turns it into a DevicePollResult, and kind 4 checks a port, saves it and
 * starts an AdbAuthorizer on the activity's executor. Other call() kinds copy a command to the
 * clipboard. The transform kinds read a Result from async work: kind 0 draws the QR screen, and
 * kinds 1 and 2 handle poll outcomes. Kind 6 records membership, kind 7 applies a sync result and
 * the default kind moves an order on. The branches share state through activity fields such as
 * screen, pendingTicket, ticket and the handler.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.ProActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// kind selects which of the callbacks below this instance performs
public final class AuthFlowTask implements Transformer, ResultReceiver {
    /**
     * Kinds 3 and 4 choose branches of call(), and kinds 0, 1, 2, 6 and 7 choose branches of
     * transform(); any other value falls to each method's default branch.
     */
    public final int kind;
    /**
     * The object the branch works on, cast per kind: a SessionManager, one of several activities,
     * or an EncryptedLicenseStore.
     */
    public final Object target;
    /**
     * The second argument, cast per kind: a ticket string, the port EditText, command text, a
     * feedback TextView, a PatternHolder, a callback or an order value.
     */
    public final Object payload;

    public AuthFlowTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        try {
            switch (this.kind) {
                case 3: {
                    SessionManager authRepository = (SessionManager) this.target;
                    String ticket = ((String) this.payload);
                    JSONObject localJSONObject = new JSONObject().put("ticket", ticket);
                    // The API answer comes back as the return value, so any failure in the request
                    // propagates straight out of call().
                    JSONObject apiQueryResult = ApiClient.callApi(authRepository.client, 5, localJSONObject, 4);
                    // A missing status counts as "pending", which the poll handlers treat as a
                    // reason to poll again.
                    String status = apiQueryResult.optString("status", "pending");
                    // A session is built only if the status is "authenticated" and the
                    // authenticated flag is also true; if either is missing, session stays null.
                    AuthSession session = AppUtils.areEqual(status, "authenticated") && apiQueryResult.optBoolean("authenticated")
                            ? authRepository.parseSession(apiQueryResult, "") : null;
                    int expiresInSeconds = apiQueryResult.optInt("expires_in", 0);
                    // For example, a poll_interval of 0 or -3 becomes 1, and a missing one gives
                    // 2.
                    int pollIntervalSeconds = apiQueryResult.optInt("poll_interval", 2);
                    if (pollIntervalSeconds < 1) {
                        pollIntervalSeconds = 1;
                    }
                    return new DevicePollResult(status, expiresInSeconds, pollIntervalSeconds, session);
                }
                case 4: {
                    AuthorizationActivity authActivity = (AuthorizationActivity) this.target;
                    EditText portInput = (EditText) this.payload;
                    // Repeated taps do nothing once an attempt has started, because connected is
                    // set true before the background work is dispatched.
                    if (authActivity.connected) return UnitValue.INSTANCE;
                    Integer port = NumberParser.parseIntOrNull(StringUtils.trim(portInput.getText().toString()).toString());
                    // Accepts 1 through 65535. For example, "65536" or "0" become null and show
                    // the range hint, and text that is not a number is already null from the
                    // parser.
                    if (port != null && !(1 <= port.intValue() && 65536 > port.intValue())) {
                        port = null;
                    }
                    if (port == null) {
                        authActivity.authorizationHint.setText("请输入 1–65535 范围内的端口");
                        return UnitValue.INSTANCE;
                    } else {
                        // The port is saved before the attempt is made, so it is stored whatever
                        // the outcome of authorization.
                        authActivity.getPreferences(Context.MODE_PRIVATE).edit().putInt("port", port.intValue()).apply();
                        // Setting connected and disabling the button before dispatch makes the
                        // guard above block a second attempt while this one runs.
                        authActivity.connected = true;
                        authActivity.connectButton.setEnabled(false);
                        authActivity.authorizationHint.setText("正在尝试授权，请允许系统调试弹窗；最多等待 35 秒。");
                        Context appContext = authActivity.getApplicationContext();
                        AdbAuthorizer authorizerInstance = new AdbAuthorizer(appContext);
                        // The activity keeps the authorizer as session, and DispatchTask kind 4
                        // runs it with the chosen port on the activity's executor.
                        authActivity.session = authorizerInstance;
                        authActivity.executor.execute(new DispatchTask(authActivity, authorizerInstance, port, 4));
                        return UnitValue.INSTANCE;
                    }
                }
                default: {
                    AuthorizationActivity authActivity = (AuthorizationActivity) this.target;
                    String authCommand = (String) this.payload;
                    // Copies the payload as plain text under the label "ADB". A duration of 0 is
                    // Toast.LENGTH_SHORT.
                    ClipboardManager clipboard = (ClipboardManager) authActivity.getSystemService("clipboard");
                    clipboard.setPrimaryClip(ClipData.newPlainText("ADB", authCommand));
                    int duration = 0;
                    Toast.makeText(authActivity, "命令已复制", duration).show();
                    return UnitValue.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions, such as a JSONException from put, escape call()
            // without being wrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object transform(Object result) {
        UnitValue unitVal = UnitValue.INSTANCE;
        switch (this.kind) {
            case 0: {
                AuthActivity activity = (AuthActivity) this.target;
                TextView feedbackView = (TextView) this.payload;
                // Goes on only while the activity's screen field is already 4; on any other screen
                // the device code is dropped.
                if (activity.screen != 4) {
                    return unitVal;
                }
                // The Result wrapper holds either the value or a Failure, and the branches below
                // split on that.
                Object onDeviceAuthResult = ((Result) result).value;
                if (!(onDeviceAuthResult instanceof Failure)) {
                    DeviceCode deviceCode = (DeviceCode) onDeviceAuthResult;
                    activity.screen = 4;
                    // Case 1 later checks poll results against this pendingTicket.
                    activity.pendingTicket = deviceCode.ticket;
                    activity.pollDelaySeconds = deviceCode.pollIntervalSeconds;

                    LinearLayout layoutById = new LinearLayout(activity);
                    layoutById.setOrientation(1);
                    layoutById.setGravity(1);
                    TextView titleView = new TextView(activity);
                    titleView.setText("手机扫描登录");
                    titleView.setTextSize(17f);
                    titleView.setTextColor(AuthActivity.textColor);
                    titleView.setGravity(17);
                    titleView.setIncludeFontPadding(false);
                    titleView.setTypeface(titleView.getTypeface(), 1);
                    layoutById.addView(titleView, AuthActivity.marginParams(activity, -2, 21, 0, 0, 12));

                    String verUri = deviceCode.verificationUriComplete;
                    // The image view is 88 dp with 4 dp padding on each side, which leaves 80 dp,
                    // so FIT_CENTER scales the 82 dp bitmap down slightly.
                    int qrSize = activity.dp(82);
                    QRCodeWriter qrWriter = new QRCodeWriter();
                    Pair[] qrPairs = new Pair[]{
                            new Pair(EncodeHintType.MARGIN, 1),
                            new Pair(EncodeHintType.CHARACTER_SET, "UTF-8")
                    };
                    // The hints ask for a quiet zone of one module and UTF-8 encoding, so
                    // non-ASCII characters in the URI are encoded correctly.
                    Map hints = new LinkedHashMap<>(MapUtils.capacityFor(2));
                    for (int i = 0; i < 2; i++) {
                        Pair pair = qrPairs[i];
                        hints.put(pair.first, pair.second);
                    }
                    BitMatrix matrix;
                    try {
                        matrix = qrWriter.encode(verUri, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
                    } catch (WriterException exception) {
                        throw rethrow(exception);
                    }

                    // The matrix is square because the same width and height were requested. The
                    // outer x picks rows and the inner y picks columns, and setPixel and
                    // matrix.get both take (column, row), so the image is not transposed. Set bits
                    // become opaque black and clear bits opaque white.
                    Bitmap qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
                    int x = 0;
                    while (x < qrSize) {
                        int y = 0;
                        while (y < qrSize) {
                            qrBitmap.setPixel(y, x, matrix.get(y, x) ? Color.argb(255, 0, 0, 0) : Color.argb(255, 255, 255, 255));
                            y += 1;
                        }
                        x += 1;
                    }
                    ImageView qrImage = new ImageView(activity);
                    qrImage.setImageBitmap(qrBitmap);
                    qrImage.setContentDescription("手机扫码登录二维码");
                    qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    qrImage.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                    qrImage.setBackground(activity.createRoundedBackground(-1, 8f));

                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(activity.dp(88), activity.dp(88));
                    imageParams.gravity = 1;
                    layoutById.addView(qrImage, imageParams);

                    layoutById.addView(activity.createLabel("校验码 ".concat(deviceCode.userCode), 13f, AuthActivity.textColor));
                    View statusText = activity.createLabel("等待手机确认授权…", 11.5f, AuthActivity.accentColor);
                    // The poll-result branches find this label by its tag with findViewWithTag to
                    // update the status after the screen is built.
                    statusText.setTag("oww-poll-status");
                    layoutById.addView(statusText);

                    LinearLayout actionsLayout = new LinearLayout(activity);
                    actionsLayout.setOrientation(0);
                    actionsLayout.setGravity(17);
                    // Refresh and back are wired to AuthActivityTask kinds 9 and 10, and each
                    // button takes half the row through a weight of 1.
                    View refreshBtn = activity.createButton("刷新", false, new AuthActivityTask(activity, 9));
                    refreshBtn.setContentDescription("刷新二维码");
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, activity.dp(30), 1f);
                    btnParams.setMarginEnd(activity.dp(2));
                    refreshBtn.setLayoutParams(btnParams);

                    View backBtn = activity.createButton("返回", false, new AuthActivityTask(activity, 10));
                    backBtn.setContentDescription("返回账号页");
                    LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, activity.dp(30), 1f);
                    backParams.setMarginStart(activity.dp(2));
                    backBtn.setLayoutParams(backParams);

                    actionsLayout.addView(refreshBtn);
                    actionsLayout.addView(backBtn);
                    actionsLayout.setLayoutParams(AuthActivity.marginParams(activity, activity.dp(116), 32, 2, 0, 8));
                    layoutById.addView(actionsLayout);

                    activity.showScreen(layoutById, true);
                    // Polling at the server's interval is scheduled here only while the activity
                    // is resumed.
                    if (activity.resumed) {
                        activity.schedulePoll(deviceCode.pollIntervalSeconds);
                    }
                }
                // On failure the error is shown in feedbackView in the error color, and the
                // current screen is left as it is.
                Throwable maybeError = Result.exceptionOrNull(onDeviceAuthResult);
                if (maybeError != null) {
                    feedbackView.setText(AuthActivity.errorMessage(maybeError));
                    feedbackView.setTextColor(AuthActivity.errorColor);
                }
                return unitVal;
            }
            case 1: {
                AuthActivity authActivity = (AuthActivity) this.target;
                String authTicketValue = (String) payload;
                // Stale results are ignored: the activity must still show screen 4 and hold the
                // same pendingTicket this poll was started with, so the result is dropped once
                // pendingTicket has been changed or cleared.
                if (authActivity.screen == 4 && AppUtils.areEqual(authActivity.pendingTicket, authTicketValue)) {
                    Object authResultAuth = ((Result) result).value;
                    if (!(authResultAuth instanceof Failure)) {
                        DevicePollResult statusResultAuth = (DevicePollResult) authResultAuth;
                        String statusFromServerNow = statusResultAuth.status;
                        switch (statusFromServerNow) {
                            case "expired":
                            case "failed":
                            case "consumed":
                            case "cancelled": {
                                // the QR code can no longer be used
                                authActivity.pendingTicket = null;
                                TextView statusTextViewTemp = (TextView) authActivity.getWindow().getDecorView()
                                        .findViewWithTag("oww-poll-status");
                                if (statusTextViewTemp != null) {
                                    statusTextViewTemp.setText("二维码已失效，请刷新。");
                                    statusTextViewTemp.setTextColor(AuthActivity.warningColor);
                                }
                                break;
                            }
                            case "authenticated":
                                // On an authenticated status, this branch's only action is to
                                // finish the activity.
                                authActivity.finish();
                                break;
                            default:
                                // Any other status, including the default "pending", polls again
                                // after the server's interval.
                                authActivity.schedulePoll(statusResultAuth.pollIntervalSeconds);
                                break;
                        }
                    }
                    Throwable authErrorCause = Result.exceptionOrNull(authResultAuth);
                    if (authErrorCause != null) {
                        // A retryable ApiException is shown in the warning color and polled again
                        // after 3 seconds. Any other error is shown in the error color, polling
                        // stops and pendingTicket stays set.
                        int retryDelaySeconds = 3;
                        ApiException apiError = authErrorCause instanceof ApiException ? (ApiException) authErrorCause : null;
                        TextView statusTextViewAuth = (TextView) authActivity.getWindow().getDecorView()
                                .findViewWithTag("oww-poll-status");
                        if (statusTextViewAuth != null) {
                            statusTextViewAuth.setText(AuthActivity.errorMessage(authErrorCause));
                            statusTextViewAuth.setTextColor(apiError != null && apiError.retryable ? AuthActivity.warningColor : AuthActivity.errorColor);
                        }
                        // retryable errors keep polling
                        if (apiError != null && apiError.retryable) {
                            authActivity.schedulePoll(retryDelaySeconds);
                        }
                    }
                }
                return unitVal;
            }
            case 2: {
                AuthActivity authActivity = (AuthActivity) this.target;
                // The payload wraps the PollAction runnable. Its ticket is checked against the
                // activity's ticket field, which is separate from the pendingTicket used by the QR
                // flow.
                PatternHolder pollHolder = (PatternHolder) this.payload;
                Object pollOutcome = ((Result) result).value;
                // A result for a ticket the activity no longer holds is dropped.
                if (!AppUtils.areEqual(authActivity.ticket, ((PollAction) pollHolder.value).ticket)) {
                    return unitVal;
                }
                if (!(pollOutcome instanceof Failure)) {
                    DevicePollResult devicePollResult = (DevicePollResult) pollOutcome;
                    switch (devicePollResult.status) {
                        case "expired":
                        case "failed":
                        case "consumed":
                        case "cancelled":
                            // Terminal statuses drop the one-click ticket and, on the account
                            // page, say so there.
                            authActivity.ticket = null;
                            if (authActivity.screen == 1) authActivity.showAccountPage("一键登录请求已失效，请选择其他登录方式。");
                            break;
                        case "authenticated":
                            authActivity.ticket = null;
                            authActivity.finish();
                            break;
                        default: {
                            // poll again after the server's interval, at least one second
                            Handler handler = authActivity.handler;
                            PollAction poll = (PollAction) pollHolder.value;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            int interval = devicePollResult.pollIntervalSeconds;
                            // For example, an interval of 5 posts the same PollAction at now +
                            // 5000 ms, and 0 gives now + 1000 ms. resultToken tags the post so it
                            // can be removed by token.
                            handler.postAtTime(poll, AuthActivity.resultToken, (interval >= 1 ? interval : 1) * 1000L + uptimeMillis);
                            break;
                        }
                    }
                }
                // Any failure ends the one-click login, but the account-page message is shown only
                // when screen is 1.
                if (Result.exceptionOrNull(pollOutcome) != null) {
                    authActivity.ticket = null;
                    if (authActivity.screen == 1) authActivity.showAccountPage("一键登录暂时不可用，请选择其他登录方式。");
                }
                return unitVal;
            }
            case 6: {
                EncryptedLicenseStore repository = (EncryptedLicenseStore) this.target;
                Transformer callback = (Transformer) this.payload;
                Object membershipOutcome = ((Result) result).value;
                if (!(membershipOutcome instanceof Failure)) {
                    // optBoolean gives false when membership is missing, so a missing field counts
                    // as not a member.
                    boolean isMember = ((JSONObject) membershipOutcome).optBoolean("membership");
                    repository.setMembership(true, isMember);
                    if (isMember) {
                        // A confirmed member clears pending_order with commit, which writes
                        // synchronously before the callback runs.
                        repository.context.getSharedPreferences("dpi_settings", 0).edit().putString("pending_order", "").commit();
                    }
                    // The callback gets a success Result holding the Boolean; failures go through
                    // reportError instead.
                    callback.transform(new Result(Boolean.valueOf(isMember)));
                }
                Throwable membershipError = Result.exceptionOrNull(membershipOutcome);
                if (membershipError != null) {
                    EncryptedLicenseStore.reportError(repository, callback, membershipError);
                }
                return unitVal;
            }
            case 7: {
                MainActivity mainActivity = (MainActivity) this.target;
                ResultReceiver onLoaded = (ResultReceiver) this.payload;
                // authRequested is cleared before the destroyed check, so it is reset even when
                // the activity is already gone.
                mainActivity.authRequested = false;
                if (!mainActivity.isDestroyed()) {
                    Object syncOutcome = ((Result) result).value;
                    Throwable syncError = Result.exceptionOrNull(syncOutcome);
                    String message = syncError != null ? syncError.getMessage() : null;
                    // On success an empty string is stored, which clears any earlier error.
                    mainActivity.settings.setLastError(message != null ? message : "");
                    UpdateChecker updates = mainActivity.updates;
                    boolean failed = syncOutcome instanceof Failure;
                    // The user counts as logged in only if the sync succeeded and the session
                    // store holds a current session.
                    updates.setLoggedIn(!failed && mainActivity.auth.sessionStore.current() != null);
                    Throwable failure = Result.exceptionOrNull(syncOutcome);
                    CloudPolicy errorInfo = failure != null ? AppUtils.policyFromError(failure) : null;
                    // a failed app integrity check disables the service and asks the user to quit
                    if (AppUtils.setOf(new String[]{"app_signature_invalid", "app_seal_invalid"})
                            .contains(errorInfo != null ? errorInfo.reason : null)) {
                        mainActivity.settings.setEnabled(false);
                        mainActivity.settings.setPreviewUntil(0L);
                        AppUtils.sendServiceCommand(mainActivity, "restore");
                        // The dialog cannot be cancelled, so its button, handled by
                        // DialogClickListener kind 4, is the only way to close it.
                        new AlertDialog.Builder(mainActivity).setTitle("云控校验未通过")
                                .setMessage(errorInfo != null ? errorInfo.message : null).setCancelable(false)
                                .setPositiveButton("退出", new DialogClickListener(mainActivity, 4)).show();
                    } else {
                        // onLoaded runs only on success.
                        if (!failed) {
                            onLoaded.call();
                        }
                        // The refresh command is skipped only when the service is disabled and no
                        // error was recorded; an enabled service or a non-blank error triggers it.
                        if (!mainActivity.settings.prefs.getBoolean("enabled", false)
                                && StringUtils.isBlank(mainActivity.settings.getLastError())) {
                            return unitVal;
                        }
                        AppUtils.sendServiceCommand(mainActivity, "refresh");
                    }
                }
                return unitVal;
            }
            default: {
                ProActivity proActivity = (ProActivity) this.target;
                String orderValue = (String) this.payload;
                if (!proActivity.isDestroyed()) {
                    Object memberOutcome = ((Result) result).value;
                    // A failure clears orderInProgress and shows the error message. True clears it
                    // and opens the payment page. False leaves it set and enqueues BackgroundTask
                    // kind 11 with the order value, which reports back to PaymentCallback kind 1.
                    if (memberOutcome instanceof Failure) {
                        proActivity.orderInProgress = false;
                        TextView statusView = proActivity.statusView;
                        if (statusView != null) {
                            Throwable memberError = Result.exceptionOrNull(memberOutcome);
                            statusView.setText(memberError != null ? memberError.getMessage() : null);
                        }
                    } else if ((Boolean) memberOutcome) {
                        proActivity.orderInProgress = false;
                        proActivity.showPaymentPage();
                    } else {
                        SessionManager auth = proActivity.auth;
                        auth.enqueue(new PaymentCallback(proActivity, 1), new BackgroundTask(11, 0, auth, orderValue));
                    }
                }
                return unitVal;
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original object is thrown as it is. The
        // RuntimeException return type exists only so callers can write "throw rethrow(...)".
        throw (T) thrown;
    }
}
