/*
 * Runs one of several posted jobs selected by kind, with the three Object slots cast to what that
 * kind expects. Kind 1 runs a ResultReceiver and posts kind 3 to deliver the outcome; kind 2 logs
 * out on the server, clears the stored session whatever happens, then posts kind 0 to update the
 * account page. Kind 4 authorizes on a port and posts the outcome, kind 5 builds the sorted list
 * of launchable apps, and any other kind finishes a DPI preview. Errors in the background steps
 * travel on as Failure values instead of being thrown.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SessionManager repository = (SessionManager) this.arg1;
                AuthActivityTask task = (AuthActivityTask) this.arg2;
                Object result = this.arg3;
                // A closed repository gets no message; otherwise the text depends only on whether
                // the logout call produced a Failure.
                if (!repository.closed) {
                    AuthActivity activity = task.activity;
                    activity.showAccountPage(!(result instanceof Failure) ? "已安全退出账号。" : "服务器暂时不可达，本地登录凭据已清除。");
                }
                return;
            }
            case 1: {
                ResultReceiver block = (ResultReceiver) this.arg2;
                SessionManager owner = (SessionManager) this.arg1;
                ResultHandler callback = (ResultHandler) this.arg3;
                Object result2;
                try {
                    // Any Throwable from the block becomes a Failure, so the callback is scheduled
                    // whether the block succeeded or not.
                    result2 = block.call();
                } catch (Throwable error) {
                    result2 = new Failure(error);
                }
                // The argument order matches what kind 3 reads: owner in arg1, callback in arg2,
                // result in arg3.
                owner.handler.post(new DispatchTask(owner, callback, result2, 3));
                return;
            }
            case 2: {
                SessionManager repository = (SessionManager) this.arg1;
                AuthSession session = (AuthSession) this.arg3;
                AuthActivityTask task = (AuthActivityTask) this.arg2;
                Object result;
                try {
                    ApiClient apiClient = repository.client;
                    JSONObject body = new JSONObject().put("access_token", session.accessToken);
                    // Only success or failure of this request matters; its return value is
                    // discarded and replaced by UnitValue.INSTANCE.
                    ApiClient.request(apiClient, 9, body, 4);
                    result = UnitValue.INSTANCE;
                } catch (Throwable error) {
                    result = new Failure(error);
                } finally {
                    // local credentials are cleared whether or not the server was reached
                    repository.store.clearSession();
                }
                // Posted after the finally block, so the account page is updated only once the
                // local session is gone.
                repository.handler.post(new DispatchTask(repository, task, result, 0));
                return;
            }
            case 3: {
                SessionManager repository = (SessionManager) this.arg1;
                ResultHandler callback = (ResultHandler) this.arg2;
                Object result4 = this.arg3;
                // The closed check drops results that arrive after the repository was closed.
                if (!repository.closed) {
                    // Both plain values and Failure objects are wrapped in Result here, so the
                    // callback must check for Failure itself.
                    callback.handle(new Result(result4));
                }
                return;
            }
            case 4: {
                AuthorizationActivity activity = (AuthorizationActivity) this.arg1;
                AdbAuthorizer authorizer = (AdbAuthorizer) this.arg2;
                Integer port = (Integer) this.arg3;
                Object result5;
                try {
                    authorizer.authorizeOnPort(port);
                    result5 = UnitValue.INSTANCE;
                } catch (Throwable error) {
                    result5 = new Failure(error);
                }
                // Closed after both success and failure, before the outcome is posted to the main
                // thread.
                authorizer.close();
                activity.mainHandler.post(new DispatchTask2(activity, result5, 3));
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) this.arg1;
                EditText search = (EditText) this.arg2;
                LinearLayout list = (LinearLayout) this.arg3;
                List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), 0);
                ArrayList distinctApps = new ArrayList();
                HashSet seenPackages = new HashSet();
                for (Object info : activities) {
                    // HashSet.add returns false for a package already seen, so only the first
                    // launcher activity of each package is kept.
                    if (seenPackages.add(((ResolveInfo) info).activityInfo.packageName)) {
                        distinctApps.add(info);
                    }
                }
                ArrayList otherApps = new ArrayList();
                for (Object info : distinctApps) {
                    // The app's own package is left out of the list.
                    if (!AppUtils.areEqual(((ResolveInfo) info).activityInfo.packageName, activity.getPackageName())) {
                        otherApps.add(info);
                    }
                }
                Iterable iterable = otherApps;
                ArrayList rules = new ArrayList(CollectionUtils.collectionSizeOrDefault(iterable));
                for (Object item : iterable) {
                    ResolveInfo resolveInfo = (ResolveInfo) item;
                    String packageName = resolveInfo.activityInfo.packageName;
                    String label = resolveInfo.loadLabel(activity.getPackageManager()).toString();
                    // Each rule starts at the current default DPI.
                    rules.add(new DpiRule(activity.settings.getDefaultDpi(), packageName, label, true));
                }
                List sorted;
                NameComparator comparator = new NameComparator();
                // Two or more rules are sorted through an array with NameComparator. Arrays.asList
                // then gives a fixed-size list, so the result can't grow or shrink.
                if (rules.size() > 1) {
                    Object[] array = rules.toArray(new Object[0]);
                    if (array.length > 1) {
                        Arrays.sort(array, comparator);
                    }
                    sorted = Arrays.asList(array);
                } else {
                    sorted = kotlin.collections.CollectionsKt.toList(rules);
                }
                // The list is built on the calling thread; only the view setup is posted to the
                // activity's handler.
                activity.handler.post(new SearchSetupRunnable(activity, search, list, sorted));
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.arg1;
                Integer dpi = (Integer) this.arg2;
                Object result6 = this.arg3;
                // A destroyed activity gets no UI update and no toast.
                if (!activity.isDestroyed()) {
                    if (!(result6 instanceof Failure)) {
                        // On success the service is told to refresh and a confirm-or-revert screen
                        // for the new DPI is built.
                        AppUtils.sendServiceCommand(activity, "refresh");
                        LinearLayout root = activity.ui.createTitle(dpi + " DPI");
                        activity.ui.addLabel(root, "未确认将自动恢复");
                        root.addView(activity.ui.createButton("确认设为默认", true, new ApplyDpiTask(activity, dpi)));
                        root.addView(activity.ui.createButton("恢复原设置", false, new MainTask(activity, 18)));
                        ViewFactory.buildScreen(activity.ui, root);
                    }
                    Throwable exceptionOf = Result.exceptionOrNull(result6);
                    if (exceptionOf != null) {
                        // When exceptionOrNull yields a throwable, the preview deadline is reset
                        // to 0 and the message is shown as a toast, or an empty string when there
                        // is none.
                        activity.settings.setPreviewUntil(0L);
                        String message = exceptionOf.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        activity.showToast(message);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Stores the arguments in order; the posting sites above rely on this slot order.
     */
    public DispatchTask(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    /**
     * The boolean is never read; this form stores its second argument in arg3 and its third in
     * arg2.
     */
    public DispatchTask(Object arg1, Object arg2, Object arg3, int kind, boolean flip) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg3 = arg2;
        this.arg2 = arg3;
    }

    /**
     * Builds the kind 1 job: the block to run, the owner whose handler gets the result, and the
     * callback that receives it.
     */
    public DispatchTask(ResultReceiver block, SessionManager owner, ResultHandler callback) {
        this.kind = 1;
        this.arg2 = block;
        this.arg1 = owner;
        this.arg3 = callback;
    }
}
