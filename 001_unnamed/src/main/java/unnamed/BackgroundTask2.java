/*
 * Runs one of four background jobs, chosen by taskId, and returns its result. Task 0 disables the
 * approve button on an AccountLinkActivity and enqueues a login for a pending link. Task 1 saves a
 * DpiApp with a chosen dpi and returns the saved entry. Task 2 enqueues a registration step. Any
 * other id sends an operation payload through ApiClient; for operations that need a session it
 * adds an access token and retries once after a refresh. Checked exceptions, including
 * ApiException, are rethrown unchanged.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AccountLinkActivity;
import com.cyvevel.autodpi.auth.AuthActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

import org.json.JSONObject;

public final class BackgroundTask2 implements ResultReceiver {
    /**
     * Selects the branch in call; the types and meaning of target, arg1 and arg2 change with each
     * id.
     */
    public final int taskId;
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    public BackgroundTask2(Object target, Object arg1, Object arg2, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final Object call() {
        try {
            int currentId = this.taskId;
            UnitValue unit = UnitValue.INSTANCE;

            Object targetArg = this.arg2;
            Object arg1 = this.arg1;
            Object instance = this.target;

            switch (currentId) {
                case 0:
                    AccountLinkActivity activity0 = (AccountLinkActivity) instance;
                    String pendingLinkId = (String) arg1;
                    String linkToken = (String) targetArg;

                    TextView approveButton = activity0.approveButton;
                    if (approveButton == null) {
                        AppUtils.throwUninitialized("approveButton");
                        throw null;
                    }
                    // The button is disabled, dimmed to 55 percent opacity and relabelled before
                    // the request is enqueued, so it can't be pressed again while the request
                    // runs.
                    approveButton.setEnabled(false);

                    View approveBtn = activity0.approveButton;
                    if (approveBtn == null) {
                        AppUtils.throwUninitialized("approveButton");
                        throw null;
                    }
                    approveBtn.setAlpha(0.55f);

                    TextView approveTxt = activity0.approveButton;
                    if (approveTxt == null) {
                        AppUtils.throwUninitialized("approveButton");
                        throw null;
                    }
                    approveTxt.setText("正在授权…");

                    SessionManager repository0 = activity0.repository;
                    if (repository0 == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }
                    // The first argument is the handler bound to the activity, and the second is
                    // the login job built from the pending link id and the token.
                    repository0.enqueue(new AccountLinkResultTask(activity0, 2), new LoginTask(repository0, pendingLinkId, linkToken, 2));
                    return unit;

                case 1:
                    AppDpiActivity activity1 = (AppDpiActivity) instance;
                    DpiApp app = (DpiApp) arg1;
                    Integer explicitDpi = (Integer) targetArg;

                    ApkImporter library = activity1.library;
                    if (library == null) {
                        AppUtils.throwUninitialized("library");
                        throw null;
                    }

                    DpiApp entryToSave = DpiApp.withDpi(app, explicitDpi);
                    library.saveRecord(entryToSave);
                    // The same entry that was saved is returned, so the caller sees exactly what
                    // was stored.
                    return entryToSave;

                case 2:
                    AuthActivity activity2 = (AuthActivity) instance;
                    String phone = (String) arg1;
                    PatternHolder registrationResult = (PatternHolder) targetArg;

                    SessionManager repository1 = activity2.repository;
                    if (repository1 == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }

                    AuthStepHandler stepHandler = new AuthStepHandler(activity2, registrationResult, 2);
                    // A null phone throws here, before the registration task is built or enqueued.
                    phone.getClass();
                    MultiTask registrationTask = new MultiTask(repository1, phone, 1);

                    repository1.enqueue(stepHandler, registrationTask);
                    return unit;

                default:
                    JSONObject payload = (JSONObject) instance;
                    String operation = (String) arg1;
                    SessionManager repository2 = (SessionManager) targetArg;

                    ApiClient server = repository2.api;
                    // The payload is copied through its string form, so adding operation and
                    // access_token never changes the caller's JSONObject.
                    JSONObject taskPayload = new JSONObject(payload.toString()).put("operation", operation);

                    String[] tokenOperations = new String[]{
                            "status", "bind_send", "bind_complete", "unbind",
                            "email_bind_send", "email_bind_complete", "email_unbind"
                    };

                    // These operations need a logged-in session and retry once with a refreshed token
                    if (CollectionUtils.listOf(tokenOperations).contains(operation)) {
                        // Without a current session nothing is sent: login_required with status
                        // 401 is thrown, and mask 48 leaves both data and cause null.
                        AuthSession initialSession = repository2.sessions.currentSession();
                        if (initialSession == null) {
                            throw new ApiException("login_required", "请先登录账号", 401, false, null, null, 48);
                        }

                        try {
                            // put changes taskPayload itself and returns it, so
                            // tokenRequestPayload and taskPayload are the same object.
                            JSONObject tokenRequestPayload = taskPayload.put("access_token", initialSession.accessToken);
                            tokenRequestPayload.getClass();

                            return ApiClient.request(server, 13, tokenRequestPayload, 4);
                        } catch (ApiException expiredException) {
                            // Only access_expired triggers a refresh; any other ApiException
                            // propagates unchanged.
                            if (!AppUtils.areEqual(expiredException.code, "access_expired")) {
                                throw expiredException;
                            }

                            // refreshSession is given the session that just failed; on the retry,
                            // put replaces the old access_token in the same payload.
                            AuthSession refreshedSession = repository2.refreshSession(initialSession);
                            JSONObject retryPayload = taskPayload.put("access_token", refreshedSession.accessToken);
                            retryPayload.getClass();

                            // The retry sits outside the try, so a second failure, even another
                            // access_expired, goes straight to the caller.
                            return ApiClient.request(server, 13, retryPayload, 4);
                        }
                    }

                    taskPayload.getClass();
                    // Operations that are not in the list are sent without an access token.
                    return ApiClient.request(server, 13, taskPayload, 4);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
