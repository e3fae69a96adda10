/*
 * Adapts authentication calls to the Invoker and Combiner interfaces, with kind and owner deciding
 * what owner is cast to. callWith treats owner as an AuthActivity and queues an AuthCall on its
 * SessionManager, with an AuthStepHandler for the reply. loginWithPhoneCode builds its JSON for
 * that path. combine switches on kind. Kind 2 treats owner as a LoginView and sends a code request
 * for a phone number. Any other kind treats owner as a char array and searches text for one of its
 * chars.
 */
package unnamed;

import com.cyvevel.autodpi.auth.AuthActivity;

import org.json.JSONObject;

public final class AuthRequestAdapter implements Invoker, Combiner {
    public final int kind;
    public final Object owner;

    public AuthRequestAdapter(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // unnamed.Invoker
    public Object callWith(String method, Object paramsValue, Callback handler) {
        AuthActivity authActivity = (AuthActivity) this.owner;
        String params = (String) paramsValue;
        Transformer callback = (Transformer) handler;
        SessionManager sessionManager = authActivity.repository;
        // A null repository throws through throwUninitialized; the following throw null is reached
        // only if that helper returns.
        if (sessionManager == null) {
            AppUtils.throwUninitialized("repository");
            throw null;
        }
        // AuthCall gets the session manager, method name and JSON string, while AuthStepHandler
        // gets the Transformer and the activity.
        sessionManager.enqueue(new AuthStepHandler(callback, authActivity), new AuthCall(sessionManager, method, params, 2));
        return UnitValue.INSTANCE;
    }

    /** SMS-code sign-in with the phone and its code; the session answer goes to callback. */
    public final void loginWithPhoneCode(String phone, String code, Transformer callback) throws org.json.JSONException {
        callWith("login_phone", new JSONObject().put("phone", phone).put("phone_code", code).toString(), callback);
    }

    @Override // unnamed.Combiner
    public Object combine(Object a, Object b) {
        try {
            int kind = this.kind;
            Object owner = this.owner;
            switch (kind) {
                case 2: {
                    LoginView loginView = (LoginView) owner;
                    String phone = (String) a;
                    Transformer callback = (Transformer) b;
                    AuthCallbackAdapter api = loginView.api;
                    // resetMode picks which send action is called, so the same phone field serves
                    // both modes of the view.
                    String action = loginView.resetMode ? "reset_send" : "login_send";
                    JSONObject params = new JSONObject().put("phone", phone);
                    api.callWith(action, params, callback);
                    return UnitValue.INSTANCE;
                }
                default: {
                    char[] chars = (char[]) owner;
                    // Searches a from index b for any char of owner. A hit gives Pair(index, 1)
                    // and a miss gives null; for example, text abc with chars {c} from 0 gives
                    // Pair(2, 1).
                    int indexOfAny = StringUtils.indexOfAny((CharSequence) a, chars, (Integer) b, false);
                    Pair pair;
                    if (indexOfAny < 0) {
                        pair = null;
                    } else {
                        pair = new Pair(Integer.valueOf(indexOfAny), Integer.valueOf(1));
                    }
                    return pair;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
