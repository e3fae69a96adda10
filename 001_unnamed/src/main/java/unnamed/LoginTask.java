/*
 * Runs one account request each time call is invoked, using the SessionManager's api client and
 * session store. The meaning of the two string fields depends on the action: a username and an
 * email, an identifier and a password, or the two ticket arguments passed to requestTicket. The
 * result is a RegistrationEmailResult, the parsed session, or UnitValue.INSTANCE. On the ticket
 * path, an expired access token is refreshed and the request is retried once.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Runs one of three account calls chosen by action: 0 requests a registration email, 1 logs in,
 * anything else approves a sibling app's ticket (link approve). Checked exceptions leave undeclared through sneakyThrow.
 */
public final class LoginTask implements ResultReceiver {
   public final int action;
   public final SessionManager repository;
   public final String firstValue;
   public final String secondValue;

   public LoginTask(SessionManager repository, String firstValue, String secondValue, int action) {
      this.action = action;
      this.repository = repository;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
   }

   @Override
   public final Object call() {
      try {
         int action = this.action;
         String secondValue = this.secondValue;
         String firstValue = this.firstValue;
         SessionManager repository = this.repository;
         switch (action) {
         case 0: {
            ApiClient api = repository.api;
            JSONObject request = new JSONObject().put("username", firstValue).put("email", secondValue);
            JSONObject response = ApiClient.callApi(api, 2, request, 4);
            String maskedEmail = response.optString("masked_email");
            // When the response has no masked address or it is blank, a fixed generic label is
            // used instead.
            String label = StringUtils.isNullOrBlank(maskedEmail) ? "邮箱" : maskedEmail;
            // retry_after defaults to 120 when absent and is then passed through coerceIn with the
            // bounds 1 and 600.
            int retryAfter = AppUtils.coerceIn(response.optInt("retry_after", 120), 1, 600);
            return new RegistrationEmailResult(label, retryAfter);
         }
         case 1: {
            ApiClient api = repository.api;
            JSONObject request = new JSONObject().put("identifier", firstValue).put("password", secondValue);
            // The whole login response goes to parseSession, which builds the session that is
            // returned.
            return repository.parseSession(ApiClient.callApi(api, 1, request, 4), "");
         }
         default: {
            AuthSession stored = repository.store.loadSession();
            // Approving a ticket needs a stored session. Without one, the call fails with a 401
            // login_required ApiException.
            if (stored == null) {
               throw new ApiException("login_required", "请先登录统一账号", 401, false, null, null, 48);
            }
            try {
               SessionManager.requestTicket(repository, firstValue, secondValue, stored.accessToken);
            } catch (Exception e) {
               // ApiException may be checked and is not declared by the callee
               if (!(e instanceof ApiException)) {
                  throw e;
               }
               ApiException error = (ApiException) e;
               // ApiExceptions with any code other than access_expired go to handleAuthError first
               // and are then rethrown.
               if (!AppUtils.areEqual(error.code, "access_expired")) {
                  repository.handleAuthError(error);
                  throw error;
               }
               // An access_expired error is retried once with the token from the refreshed
               // session. A failure on this second attempt is not caught here and leaves call
               // directly.
               SessionManager.requestTicket(repository, firstValue, secondValue, repository.refreshSession(stored).accessToken);
            }
            return UnitValue.INSTANCE;
         }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
