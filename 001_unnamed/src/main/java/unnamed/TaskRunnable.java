/*
 * Runs one of ten numbered jobs or a default job, chosen by an integer mode. The meaning of the
 * three untyped fields depends on that mode. Background modes run a task or request, wrap any
 * throwable in Failure and hand the result to a follow-up TaskRunnable on the UI thread: 1 to 0
 * via runOnUiThread, 5 to 3 and 6 to 4 via the SessionManager handler. UI-side modes first check
 * that their screen or session is still live, and modes 0 and 8 delete temporary files when it is
 * not. Throwables escaping the switch are rethrown unchecked.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.DpiTransferActivity;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class TaskRunnable
implements Runnable {
    /**
     * Selects the case in run(); values outside 0 to 9 go to the default branch.
     */
    public final int mode;
    /**
     * value, owner and extra are cast according to the mode, so a wrong type for the chosen mode
     * fails with ClassCastException inside run().
     */
    public final Object value;
    public final Object owner;
    public final Object extra;

    /**
     * Argument order differs from field order: the Transformer goes to extra and the object to
     * value. That matches how cases 3 and 4 read posted results.
     */
    public TaskRunnable(SessionManager sessionManager, Transformer transformer, Object object, int n) {
        this.mode = n;
        this.owner = sessionManager;
        this.extra = transformer;
        this.value = object;
    }

    /**
     * General constructor: fields are stored in argument order.
     */
    public TaskRunnable(Object owner, Object value, Object extra, int n) {
        this.mode = n;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Always mode 1: the task goes to value, the screen to owner and the callback to extra.
     */
    public TaskRunnable(ResultReceiver taskSupplier, AppDpiActivity appDpiActivity, Transformer transformer) {
        this.mode = 1;
        this.value = taskSupplier;
        this.owner = appDpiActivity;
        this.extra = transformer;
    }

    @Override
    public final void run() {
        // The whole switch is wrapped so checked exceptions, such as JSONException from getLong in
        // case 8, can leave run(), which cannot declare them.
        try {
            switch (this.mode) {
                case 0: {
                    // Delivers a background result to the app DPI screen.
                    AppDpiActivity activity = (AppDpiActivity)this.owner;
                    Object result = this.value;
                    Transformer callback = (Transformer)this.extra;
                    // Only a live screen receives the result. It clears busy, then passes a
                    // success to the callback, or for a failure toasts its message (a fixed
                    // fallback when the message is null) and shows home.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        activity.busy = false;
                        Throwable throwable = Result.exceptionOrNull(result);
                        if (throwable == null) {
                            callback.transform(result);
                        } else {
                            String message = throwable.getMessage();
                            activity.showToast(message == null ? "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5" : message);
                            activity.showHome();
                        }
                    } else {
                        // The screen is gone: remove any temporary file the result holds.
                        boolean failed = result instanceof Failure;
                        Object success;
                        if (failed) {
                            success = null;
                        } else {
                            success = result;
                        }
                        File file;
                        if (success instanceof File) {
                            file = (File)success;
                        } else {
                            file = null;
                        }
                        if (file != null) {
                            file.delete();
                        }
                        if (failed) {
                            result = null;
                        }
                        WebApk listener = null;
                        if (result instanceof WebApk) {
                            listener = (WebApk)result;
                        }
                        if (listener != null) {
                            listener.file.delete();
                        }
                    }
                    return;
                }
                case 1: {
                    // Runs the task off the main thread and posts the result back.
                    ResultReceiver task = (ResultReceiver)this.value;
                    Activity activity = (AppDpiActivity)this.owner;
                    Transformer callback = (Transformer)this.extra;
                    Object result;
                    // Any throwable, errors included, is caught and wrapped, so the UI side gets a
                    // result even when the task throws.
                    try {
                        result = task.call();
                    } catch (Throwable throwable) {
                        result = new Failure(throwable);
                    }
                    // The activity is typed as Activity here, so the general constructor runs and
                    // keeps screen, result and callback in owner, value and extra, as mode 0 reads
                    // them.
                    activity.runOnUiThread(new TaskRunnable(activity, result, callback, 0));
                    return;
                }
                case 2: {
                    AuthActivity authActivity = (AuthActivity)this.owner;
                    String ticket = (String)this.value;
                    MutableFlag mutableFlag = (MutableFlag)this.extra;
                    // Acts only while the screen is live and its ticket still equals the one
                    // captured here, so a callback for an older ticket does nothing.
                    if (!authActivity.isFinishing() && !authActivity.isDestroyed() && AppUtils.areEqual(authActivity.ticket, ticket)) {
                        // With the flag set, polling restarts on the current ticket; otherwise the
                        // screen moves on to its next target.
                        if (mutableFlag.active) {
                            String currentTicket = authActivity.ticket;
                            if (currentTicket != null) {
                                // The poll task is stored in the holder it was given, so it holds
                                // a reference to itself.
                                PatternHolder optionalPattern = new PatternHolder();
                                PollAction task = new PollAction(authActivity, currentTicket, optionalPattern);
                                optionalPattern.value = task;
                                task.run();
                            }
                        } else {
                            authActivity.launchNextTarget();
                        }
                    }
                    return;
                }
                case 3: {
                    SessionManager sessionManager = (SessionManager)this.owner;
                    Transformer callback = (Transformer)this.extra;
                    Object result = this.value;
                    // A closed session manager drops the result; otherwise the result is wrapped
                    // in Result for the callback.
                    if (!sessionManager.closed) {
                        callback.transform(new Result(result));
                    }
                    return;
                }
                case 4: {
                    SessionManager sessionManager = (SessionManager)this.owner;
                    AuthTask authTask = (AuthTask)this.extra;
                    Object result = this.value;
                    // Skipped once the manager is closed; otherwise one of two account-page
                    // messages is chosen by whether the logout request failed.
                    if (!sessionManager.closed) {
                        AuthActivity authActivity = authTask.activity;
                        authActivity.showAccountPage(!(result instanceof Failure) ? "\u5df2\u5b89\u5168\u9000\u51fa\u8d26\u53f7\u3002"
                                : "\u670d\u52a1\u5668\u6682\u65f6\u4e0d\u53ef\u8fbe\uff0c\u672c\u5730\u767b\u5f55\u51ed\u636e\u5df2\u6e05\u9664\u3002");
                    }
                    return;
                }
                case 5: {
                    ResultReceiver task = (ResultReceiver)this.owner;
                    SessionManager sessionManager = (SessionManager)this.value;
                    Transformer callback = (Transformer)this.extra;
                    Object result;
                    try {
                        result = task.call();
                    } catch (Throwable throwable) {
                        result = new Failure(throwable);
                    }
                    // Posted as mode 3, which checks closed on the handler's thread before
                    // delivering.
                    sessionManager.handler.post(new TaskRunnable(sessionManager, callback, result, 3));
                    return;
                }
                case 6: {
                    // Sends the logout request, then releases the session.
                    SessionManager sessionManager = (SessionManager)this.owner;
                    AuthSession session = (AuthSession)this.value;
                    AuthTask authTask = (AuthTask)this.extra;
                    Object result;
                    try {
                        ApiClient api = sessionManager.api;
                        JSONObject body = new JSONObject().put("access_token", session.accessToken);
                        // Only a thrown exception marks failure; the request's return value is not
                        // read.
                        ApiClient.request(api, 9, body, 4);
                        result = UnitValue.INSTANCE;
                    } catch (Throwable throwable) {
                        result = new Failure(throwable);
                    } finally {
                        // Cleared in finally, so local credentials go even when the request throws.
                        sessionManager.store.clearSession();
                    }
                    // Mode 4 then picks the account-page message according to whether result is a
                    // Failure.
                    sessionManager.handler.post(new TaskRunnable(sessionManager, authTask, result, 4));
                    return;
                }
                case 7: {
                    AuthorizationActivity authorizationActivity = (AuthorizationActivity)this.owner;
                    AdbAuthorizer authorizer = (AdbAuthorizer)this.value;
                    Integer port = (Integer)this.extra;
                    Object result;
                    try {
                        // A failure here is wrapped instead of thrown, so close() and the post
                        // below still run.
                        authorizer.authorizeOnPort(port);
                        result = UnitValue.INSTANCE;
                    } catch (Throwable throwable) {
                        result = new Failure(throwable);
                    }
                    // close() runs after both success and a caught failure, but it is outside any
                    // finally, so a throw from close itself skips the post.
                    authorizer.close();
                    // UiTask mode 2 on the main handler reports the outcome.
                    authorizationActivity.mainHandler.post(new UiTask(authorizationActivity, result, 2));
                    return;
                }
                case 8: {
                    // Handles one poll of the APK transfer state.
                    DpiTransferActivity activity = (DpiTransferActivity)this.owner;
                    Serializable result = (Serializable)this.value;
                    String transferId = (String)this.extra;
                    // Cleared before any check, so it is reset even for a stale or failed result.
                    activity.requestPending = false;
                    boolean failed = result instanceof Failure;
                    // A success is a Pair of the JSON reply and an optional file. pendingFile
                    // keeps that file so it can be deleted if the reply turns out to be stale.
                    Pair pair = (Pair)(failed ? null : result);
                    File pendingFile;
                    if (pair != null) {
                        pendingFile = (File)pair.second;
                    } else {
                        pendingFile = null;
                    }
                    // The reply counts only while the screen is live and the transfer id still
                    // matches. Otherwise only the file is deleted and no further poll is scheduled
                    // here.
                    if (!activity.isFinishing() && !activity.isDestroyed() && AppUtils.areEqual(activity.transferId, transferId)) {
                        if (!failed) {
                            Pair response = (Pair)result;
                            JSONObject jSONObject = (JSONObject)response.first;
                            File file = (File)response.second;
                            // A good reply resets the failure count.
                            activity.pollAttempts = 0;
                            if (jSONObject.has("expires_in")) {
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // expires_in is in seconds and becomes an elapsedRealtime deadline
                                // in milliseconds. For example, 300 at 1,000,000 ms uptime gives
                                // 1,300,000.
                                activity.qrExpiresAt = jSONObject.getLong("expires_in") * 1000L + elapsedRealtime;
                            }
                            if (file != null) {
                                // A file ends the transfer: the id is cleared, the file is exposed
                                // through FileProvider under the package name plus .dpi-files, and
                                // the screen finishes with it as its result.
                                activity.transferId = null;
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".dpi-files", file);
                                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, so the receiver may
                                // read the content URI. The raw-URI ClipData carries the same URI
                                // with the intent, and -1 below is RESULT_OK.
                                Intent intent = new Intent().setData(uri).addFlags(1);
                                intent.setClipData(ClipData.newRawUri("APK", uri));
                                activity.setResult(-1, intent);
                                activity.finish();
                            } else {
                                TextView statusView = activity.statusView;
                                if (statusView == null) {
                                    // The throw null after the helper ends this path, so the view
                                    // is known to be non-null afterwards. The same pattern guards
                                    // each lateinit-style field below.
                                    AppUtils.throwUninitialized("status");
                                    throw null;
                                }
                                String state = jSONObject.optString("state");
                                String text;
                                // building and queued share one text, rejected shows the server's
                                // message or a fixed fallback, and any other or missing state
                                // shows the default text.
                                if (state != null) {
                                    switch (state) {
                                        case "building":
                                            text = "\u6b63\u5728\u6821\u9a8c APK";
                                            break;
                                        case "queued":
                                            text = "\u6b63\u5728\u6821\u9a8c APK";
                                            break;
                                        case "rejected":
                                            text = jSONObject.optString("message", "APK \u6821\u9a8c\u5931\u8d25");
                                            break;
                                        case "uploading":
                                            text = "\u6b63\u5728\u63a5\u6536\u624b\u673a\u4e0a\u4f20";
                                            break;
                                        default:
                                            text = "\u7b49\u5f85\u624b\u673a\u626b\u7801";
                                            break;
                                    }
                                } else {
                                    text = "\u7b49\u5f85\u624b\u673a\u626b\u7801";
                                }
                                statusView.setText(text);
                                // A rejected state also clears the transfer id, so any later
                                // result for this transfer fails the id check.
                                if (AppUtils.areEqual(jSONObject.optString("state"), "rejected")) {
                                    activity.transferId = null;
                                }
                            }
                        }
                        // A failure raises the counter. Attempts 1 to 3 show a retry text and keep
                        // the id; attempt 4 shows a different text and clears the id.
                        if (Result.exceptionOrNull(result) != null) {
                            int attempts = ++activity.pollAttempts;
                            TextView statusView = activity.statusView;
                            if (statusView == null) {
                                AppUtils.throwUninitialized("status");
                                throw null;
                            }
                            statusView.setText(attempts < 4 ? "\u8fde\u63a5\u6682\u4e0d\u53ef\u7528\uff0c\u6b63\u5728\u91cd\u8bd5"
                                    : "\u4e0a\u4f20\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u8bf7\u5237\u65b0\u4e8c\u7ef4\u7801");
                            if (activity.pollAttempts >= 4) {
                                activity.transferId = null;
                            }
                        }
                        // Scheduled after every current reply, success or failure, including when
                        // the id was just cleared.
                        activity.schedulePoll();
                    } else if (pendingFile != null) {
                        pendingFile.delete();
                    }
                    return;
                }
                case 9: {
                    // Loads launchable apps, one per package, excluding this app.
                    MainActivity mainActivity = (MainActivity)this.owner;
                    EditText searchInput = (EditText)this.value;
                    LinearLayout listLayout = (LinearLayout)this.extra;
                    // Lists activities for the MAIN action in the LAUNCHER category, with no query
                    // flags.
                    Iterable<ResolveInfo> launchables = mainActivity.getPackageManager()
                            .queryIntentActivities(new Intent("android.intent.action.MAIN")
                            .addCategory("android.intent.category.LAUNCHER"), 0);
                    HashSet<String> seenPackages = new HashSet<>();
                    ArrayList<ResolveInfo> uniqueInfos = new ArrayList<>();
                    for (ResolveInfo info : launchables) {
                        // HashSet.add returns false for a package already seen, so only the first
                        // activity of each package is kept.
                        if (seenPackages.add(info.activityInfo.packageName)) {
                            uniqueInfos.add(info);
                        }
                    }
                    ArrayList<ResolveInfo> otherInfos = new ArrayList<>();
                    int size = uniqueInfos.size();
                    int index = 0;
                    while (index < size) {
                        ResolveInfo info = uniqueInfos.get(index);
                        index++;
                        // Drops this app's own package from the list.
                        if (!AppUtils.areEqual(info.activityInfo.packageName, mainActivity.getPackageName())) {
                            otherInfos.add(info);
                        }
                    }
                    // Used only as the initial capacity of the entries list.
                    int capacity = CollectionUtils.collectionSizeOrDefault(otherInfos);
                    ArrayList<DpiRule> entries = new ArrayList<>(capacity);
                    int otherSize = otherInfos.size();
                    int position = 0;
                    while (position < otherSize) {
                        ResolveInfo info = otherInfos.get(position);
                        position++;
                        String packageName = info.activityInfo.packageName;
                        String label = info.loadLabel(mainActivity.getPackageManager()).toString();
                        DpiSettings settings = mainActivity.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        int dpi = settings.getDefaultDpi();
                        // Every entry starts at the current default DPI, with the flag set to
                        // true.
                        entries.add(new DpiRule(dpi, packageName, label, true));
                    }
                    // Kotlin's sortedWith returns a new list ordered by NameComparator.
                    List sortedEntries = kotlin.collections.CollectionsKt.sortedWith(entries, new NameComparator());
                    // View setup is posted to the main handler with the search field, list layout
                    // and sorted entries.
                    mainActivity.handler.post(new SearchSetupRunnable(mainActivity, searchInput, listLayout, sortedEntries));
                    return;
                }
                default: {
                    // Shows the confirmation card after a DPI change, or the error.
                    MainActivity mainActivity = (MainActivity)this.owner;
                    Object result = this.value;
                    Integer dpi = (Integer)this.extra;
                    // Nothing happens once the activity is destroyed.
                    if (!mainActivity.isDestroyed()) {
                        if (!(result instanceof Failure)) {
                            // The cast requires a success to be UnitValue; the value is not used
                            // further.
                            UnitValue unit = (UnitValue)result;
                            AppUtils.sendServiceCommand(mainActivity, "refresh");
                            int intValue = dpi;
                            ViewFactory ui = mainActivity.ui;
                            if (ui == null) {
                                AppUtils.throwUninitialized("ui");
                                throw null;
                            }
                            // Builds a card titled with the DPI (for example, 320 becomes "320
                            // DPI") plus a label, a confirm button applying that DPI via
                            // ApplyDpiTask and a restore button via MainTask mode 18. The card is
                            // then handed to buildScreen.
                            LinearLayout layout = ui.createTitle(intValue + " DPI");
                            ViewFactory ui2 = mainActivity.ui;
                            if (ui2 == null) {
                                AppUtils.throwUninitialized("ui");
                                throw null;
                            }
                            ui2.addLabel(layout, "\u672a\u786e\u8ba4\u5c06\u81ea\u52a8\u6062\u590d");
                            ViewFactory ui3 = mainActivity.ui;
                            if (ui3 == null) {
                                AppUtils.throwUninitialized("ui");
                                throw null;
                            }
                            layout.addView(ui3.createButton("\u786e\u8ba4\u8bbe\u4e3a\u9ed8\u8ba4", true, new ApplyDpiTask(mainActivity, intValue)));
                            ViewFactory ui4 = mainActivity.ui;
                            if (ui4 == null) {
                                AppUtils.throwUninitialized("ui");
                                throw null;
                            }
                            layout.addView(ui4.createButton("\u6062\u590d\u539f\u8bbe\u7f6e", false, new MainTask(mainActivity, 18)));
                            ViewFactory ui5 = mainActivity.ui;
                            if (ui5 == null) {
                                AppUtils.throwUninitialized("ui");
                                throw null;
                            }
                            ViewFactory.buildScreen(ui5, layout);
                        }
                        // On failure, the preview deadline is reset to 0 and the message is
                        // toasted, or an empty text when the message is null.
                        Throwable throwable = Result.exceptionOrNull(result);
                        if (throwable != null) {
                            DpiSettings settings = mainActivity.settings;
                            if (settings == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            settings.setPreviewUntil(0L);
                            String message = throwable.getMessage();
                            mainActivity.showToast(message == null ? "" : message);
                        }
                    }
                    return;
                }
            }
        } catch (Throwable error) {
            // rethrowUnchecked never returns; the throw here only tells the compiler that this
            // path ends.
            throw rethrowUnchecked(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so any
        // Throwable, checked or not, is thrown unchanged.
        throw (T) thrown;
    }
}
