/*
 * One callback class whose kind chooses among four separate jobs on its target and argument. Kind
 * 0 imports an application's installed APK for an AppDpiActivity at the system screen density.
 * Kind 1 polls a device-authorization ticket through a SessionManager's API. Kind 2 checks a port
 * typed into an AuthorizationActivity and starts an authorization attempt on its executor, and any
 * other kind copies a command string to the clipboard. Any Throwable, checked ones included, is
 * rethrown unchanged through sneakyThrow, so call() needs no throws clause.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public final class MultiTask implements ResultReceiver {
    public final int kind;
    public final Object target;
    public final Object argument;

    public MultiTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // ResultReceiver
    public final Object call() {
        try {
            switch (this.kind) {
                case 0: {
                    AppDpiActivity activity = (AppDpiActivity) this.target;
                    ApplicationInfo info = (ApplicationInfo) this.argument;
                    ApkImporter library = activity.library;
                    if (library == null) {
                        AppUtils.throwUninitialized("library");
                        throw null;
                    }
                    // The importer gets the system-wide density from Resources.getSystem(), not
                    // the density in this activity's own configuration.
                    int densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
                    Object result = null;
                    String[] splitSourceDirs = info.splitSourceDirs;
                    // An app that has any split APKs goes to ErrorThrower.fail and is not
                    // imported; only the single base file at sourceDir would be read.
                    if (splitSourceDirs != null && splitSourceDirs.length != 0) {
                        ErrorThrower.fail("\u8bf7\u9009\u62e9\u5b8c\u6574\u72ec\u7acb APK\uff0c\u5f53\u524d\u5e94\u7528\u7531\u591a\u4e2a\u5b89\u88c5\u5305\u7ec4\u6210");
                    } else {
                        FileInputStream stream = new FileInputStream(new File(info.sourceDir));
                        try {
                            result = library.importStream(stream, densityDpi);
                        } catch (Throwable e) {
                            AppUtils.closeFinally(stream, e);
                            throw e;
                        }
                        stream.close();
                    }
                    return result;
                }
                case 1: {
                    SessionManager sessionManager = (SessionManager) this.target;
                    String ticket = (String) this.argument;
                    JSONObject request = new JSONObject().put("ticket", ticket);
                    JSONObject response = ApiClient.request(sessionManager.api, 5, request, 4);
                    String status = response.optString("status", "pending");
                    AuthSession session = null;
                    // A session is parsed only when status is authenticated and the authenticated
                    // flag is true. In every other case, such as the default pending, session
                    // stays null.
                    if (AppUtils.areEqual(status, "authenticated") && response.optBoolean("authenticated")) {
                        session = sessionManager.parseSession(response, "");
                    }
                    int expiresIn = response.optInt("expires_in", 0);
                    int pollInterval = response.optInt("poll_interval", 2);
                    // poll_interval defaults to 2 when absent and is raised to at least 1, so 0 or
                    // -3 becomes 1.
                    return new DevicePollResult(status, expiresIn, pollInterval >= 1 ? pollInterval : 1, session);
                }
                case 2: {
                    AuthorizationActivity activity = (AuthorizationActivity) this.target;
                    EditText portInput = (EditText) this.argument;
                    // After connected is set below, later calls skip all of this and only return.
                    if (!activity.connected) {
                        Integer port = NumberParser.parseIntOrNull(StringUtils.trim(portInput.getText().toString()).toString());
                        if (port != null) {
                            int value = port.intValue();
                            // Valid ports are 1 through 65535. A value such as 0 or 70000 becomes
                            // null and is rejected like text that does not parse.
                            if (1 > value || value >= 65536) {
                                port = null;
                            }
                        }
                        if (port == null) {
                            TextView resultText = activity.authorizationHint;
                            if (resultText == null) {
                                AppUtils.throwUninitialized("result");
                                throw null;
                            }
                            resultText.setText("\u8bf7\u8f93\u5165 1\u201365535 \u8303\u56f4\u5185\u7684\u7aef\u53e3");
                        } else {
                            // apply() saves the accepted port to this activity's private
                            // preferences without blocking the calling thread.
                            activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("port", port).apply();
                            activity.connected = true;
                            TextView connectButton = activity.connectButton;
                            if (connectButton == null) {
                                AppUtils.throwUninitialized("connect");
                                throw null;
                            }
                            // The button is disabled before the work is queued, together with the
                            // connected flag.
                            connectButton.setEnabled(false);
                            TextView resultText = activity.authorizationHint;
                            if (resultText == null) {
                                AppUtils.throwUninitialized("result");
                                throw null;
                            }
                            resultText.setText("\u6b63\u5728\u5c1d\u8bd5\u6388\u6743\uff0c\u8bf7\u5141\u8bb8\u7cfb\u7edf\u8c03\u8bd5\u5f39\u7a97\uff1b\u6700\u591a\u7b49\u5f85 35 \u79d2\u3002");
                            // A new AdbAuthorizer built on the application context is stored in
                            // the activity's session field. It is then passed, with the port, to
                            // the background DispatchTask.
                            AdbAuthorizer adbClient = activity.session = new AdbAuthorizer(activity.getApplicationContext());
                            activity.executor.execute(new DispatchTask(activity, adbClient, port, 4));
                        }
                    }
                    return UnitValue.INSTANCE;
                }
                default: {
                    Context context = (AuthorizationActivity) this.target;
                    String command = (String) this.argument;
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is fixed; the command string is the clip's content.
                    clipboard.setPrimaryClip(ClipData.newPlainText("ADB", command));
                    Toast.makeText(context, "\u547d\u4ee4\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
                    return UnitValue.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable at run time, so the original exception is thrown
        // as it is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
