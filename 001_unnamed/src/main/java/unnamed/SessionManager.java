/*
 * Owns the API client, the session store, one background thread and a main-thread handler used by
 * the auth screens. Work submitted through enqueue or its aliases runs on the single executor as a
 * TaskRunnable. After close, new work is dropped, pending main-thread callbacks are removed and
 * running work is interrupted. parseSession and refreshSession turn server responses into a stored
 * AuthSession; loadSession refreshes the stored user and returns it with the cloud policy. Listed
 * auth error codes clear the stored session before the error is rethrown.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {
    /**
     * Volatile because close writes it while other threads read it in enqueue and in queued tasks.
     */
    public volatile boolean closed;
    public final ApiClient api;
    public final SessionStore store;
    public final ExecutorService executor;
    public final Handler mainHandler;
    // The same store, client and handler under the names the screens use.
    public final SessionStore sessionStore, session, tokenStore, accountStore, sessions;
    public final ApiClient client;
    public final Handler handler;

    public SessionManager(Context context) {
        // Only the application context is kept, so the manager does not hold on to the caller's
        // context.
        Context appContext = context.getApplicationContext();
        api = new ApiClient(1, Objects.requireNonNull(appContext));
        store = new SessionStore(appContext, 1);
        // A single thread runs queued tasks one at a time in submission order.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new NetworkThreadFactory());
        executor = executorService;
        mainHandler = new Handler(Looper.getMainLooper());
        sessionStore = session = tokenStore = accountStore = sessions = store;
        client = api;
        handler = mainHandler;
    }

    public final void release() {
        // release, execute and observeResult are plain aliases: release for close, the other two
        // for enqueue.
        close();
    }

    public final void execute(Transformer callback, ResultReceiver task) {
        enqueue(callback, task);
    }

    public final void observeResult(Transformer callback, ResultReceiver task) {
        enqueue(callback, task);
    }

    public final void close() {
        closed = true;
        // The null token removes every pending callback and message on mainHandler; shutdownNow
        // interrupts the running task and discards queued ones.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    public final void postAsync(final String path, final JSONObject body, final Transformer callback) {
        enqueue(callback, new BackgroundTask2(body, path, this, 3));
    }

    public final void enqueue(Transformer callback, ResultReceiver task) {
        // After close, tasks are dropped silently and their callback is never called.
        if (closed) return;
        executor.execute(new TaskRunnable(task, this, callback, 5));
    }

    public final AuthSession parseSession(JSONObject response, String fallbackSessionId) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Expiry times are in seconds: with now 1000 and no fields given, access expires at 1900
        // and refresh at 1000 + 15552000.
        long now = System.currentTimeMillis() / 1000;
        // getString and getJSONObject throw JSONException when the tokens or user are missing, so
        // nothing is saved then; a blank session_id falls back to the given id.
        AuthSession session = new AuthSession(
            response.getString("access_token"),
            response.getString("refresh_token"),
            StringUtils.isBlank(response.optString("session_id")) ? fallbackSessionId : response.optString("session_id"),
            now + response.optLong("access_expires_in", 900L),
            now + response.optLong("refresh_expires_in", 15552000L),
            AppUtils.parseUser(response.getJSONObject("user"))
        );
        store.saveSession(session);
        return session;
    }

    public final Pair loadSession(AuthSession session) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException, ApiException {
        try {
            JSONObject response = ApiClient.request(api, 6, new JSONObject().put("access_token", session.accessToken), 4);
            UserProfile user = AppUtils.parseUser(response.getJSONObject("user"));
            CloudPolicy policy = AppUtils.parseCloudPolicy(response.getJSONObject("app_policy"));
            // Keeps the tokens, session id and expiry times, replacing only the user with the one
            // just fetched.
            store.saveSession(new AuthSession(session.accessToken, session.refreshToken, session.sessionId, session.accessExpiresAt, session.refreshExpiresAt, user));
            return new Pair(user, policy);
        } catch (ApiException e) {
            // Clears the stored session for the listed codes, then rethrows so the caller still
            // sees the failure.
            handleAuthError(e);
            throw e;
        }
    }

    public final AuthSession refreshSession(AuthSession session) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException, ApiException {
        try {
            JSONObject response = ApiClient.request(api, 7, new JSONObject().put("refresh_token", session.refreshToken), 4);
            // The old session id is the fallback when the refresh response has no session_id.
            return parseSession(response, session.sessionId);
        } catch (ApiException e) {
            handleAuthError(e);
            throw e;
        }
    }

    public static final void requestTicket(SessionManager sessionManager, String targetAppId, String ticket, String accessToken)
            throws IOException, JSONException, ApiException {
        JSONObject body = new JSONObject().put("access_token", accessToken).put("target_app_id", targetAppId).put("ticket", ticket);
        // The response is not used; the call only completes or throws.
        ApiClient.request(sessionManager.api, 12, body, 4);
    }

    public final void handleAuthError(ApiException e) {
        // Codes outside this list, or a null code, leave the stored session in place.
        if (CollectionUtils.listOf(new String[]{"session_replaced", "session_revoked", "refresh_expired", "refresh_reused",
                "account_blocked", "token_invalid"}).contains(e.code)) {
            store.clearSession();
        }
    }
}
