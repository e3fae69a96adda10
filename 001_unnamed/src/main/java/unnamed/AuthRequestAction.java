/*
 * Runs one auth request against the session manager, chosen by mode. Mode 0 starts a device-code
 * login and builds a DeviceCode. Mode 1 posts the stored access token to the app API. Mode 2 loads
 * the stored session, mode 3 returns it as stored, and any other mode fetches and parses the cloud
 * policy. Modes 1 and 2 retry once with a refreshed session when the server reports
 * access_expired. Other API errors go to handleAuthError and are rethrown. Every throwable leaves
 * call unchanged through sneakyThrow.
 */
package unnamed;

import com.cyvevel.autodpi.auth.NativeProtection;

import java.util.Objects;

import org.json.JSONObject;

public final class AuthRequestAction implements ResultReceiver {
   public final int mode;
   public final SessionManager sessionManager;

   public AuthRequestAction(SessionManager sessionManager, int mode) {
      this.mode = mode;
      this.sessionManager = sessionManager;
   }

   public Object call() {
      try {
         SessionManager manager = this.sessionManager;
         switch (mode) {
            case 0: {
               JSONObject json = ApiClient.postWithDefaults(manager.api, 4, null, 6);
               int pollInterval;
               // expires_in defaults to 300 and poll_interval to 2. An interval below 1, such as 0
               // or -5, is raised to 1. user_code is read with optString, so its absence does not
               // throw, unlike ticket and verification_uri_complete, which use getString.
               return new DeviceCode(Objects.requireNonNull(json.getString("ticket")),
                     Objects.requireNonNull(json.optString("user_code")),
                     Objects.requireNonNull(json.getString("verification_uri_complete")),
                     json.optInt("expires_in", 300),
                     (pollInterval = json.optInt("poll_interval", 2)) >= 1 ? pollInterval : 1);
            }
            case 1: {
               JSONObject object = new JSONObject();
               ApiClient api = manager.api;
               AuthSession session = manager.store.getSession();
               if (session == null) {
                  // With no stored session, an ApiException with status 401 is thrown before any
                  // request is sent.
                  throw new ApiException("login_required", "请先登录统一账号", 401, false, null, null, 48);
               }
               Object json;
               try {
                  JSONObject request = object.put("access_token", session.accessToken);
                  json = api.post(14, request, "https://api.example/app/auto-dpi/apk-api.php");
               } catch (ApiException e) {
                  // Only access_expired is retried. Any other error code is reported to
                  // handleAuthError first and then rethrown to the caller.
                  if (!AppUtils.areEqual(e.code, "access_expired")) {
                     manager.handleAuthError(e);
                     throw e;
                  }

                  // Retry once with a refreshed access token
                  JSONObject request = object.put("access_token", manager.refreshSession(session).accessToken);
                  // The retry is not wrapped in a try, so a second failure propagates without
                  // passing through handleAuthError.
                  json = api.post(14, request, "https://api.example/app/auto-dpi/apk-api.php");
               }
               return json;
            }
            case 2: {
               AuthSession session = manager.store.getSession();
               if (session == null) {
                  throw new ApiException("login_required", "请先登录账号", 401, false, null, null, 48);
               }
               Object result;
               try {
                  result = manager.loadSession(session);
               } catch (ApiException e) {
                  if (!AppUtils.areEqual(e.code, "access_expired")) {
                     manager.handleAuthError(e);
                     throw e;
                  }
                  // As in mode 1, the session is refreshed once and the load repeated, and a
                  // failure of that second load propagates directly.
                  result = manager.loadSession(manager.refreshSession(session));
               }
               return result;
            }
            case 3:
               return manager.store.getSession();
            default: {
               NativeProtection.INSTANCE.prewarm();
               JSONObject policy = ApiClient.postWithDefaults(manager.api, 0, null, 6).getJSONObject("policy");
               return AppUtils.parseCloudPolicy(policy);
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions (such as JSONException) without wrapping them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so no ClassCastException occurs and the original
      // throwable escapes. The return type only lets the caller write throw.
      throw (T) thrown;
   }
}
