/*
 * Turns a phone number and a result callback into one of two auth send requests, chosen by kind.
 * Kind 1 sends a registration request with the username typed into a field on an AuthActivity. Any
 * other kind sends a bind request that carries the current password. Both branches report through
 * the Transformer given as the second argument and return UnitValue.INSTANCE. Checked exceptions
 * from building the JSON are rethrown unchanged.
 */
package unnamed;

import android.widget.EditText;

import com.cyvevel.autodpi.auth.AuthActivity;

import org.json.JSONObject;

public final class AuthInputHandler implements Combiner {
    /**
     * 1 selects registration; every other value selects the bind branch, where target and extra
     * play different roles.
     */
    public final int kind;
    public final Object target;
    public final Object extra;

    public AuthInputHandler(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public Object combine(Object arg1, Object arg2) {
        try {
            int operationType = this.kind;
            UnitValue unit = UnitValue.INSTANCE;

            Object extra = this.extra;
            Object target = this.target;

            switch (operationType) {
                case 1:
                    AuthActivity activity0 = (AuthActivity) target;
                    EditText usernameField = (EditText) extra;
                    String phone = (String) arg1;
                    Transformer resultCallback0 = (Transformer) arg2;


                    // The repository is checked before the username is read, so a missing
                    // repository fails before any request is built.
                    SessionManager repository0 = activity0.repository;
                    if (repository0 == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }

                    String rawUsername = usernameField.getText().toString();
                    String trimmedUsername = StringUtils.trim(rawUsername).toString();

                    JSONObject payload0 = new JSONObject()
                            .put("phone", phone)
                            .put("username", trimmedUsername);
                    payload0.getClass();

                    // postAsync is given the callback, so the server result arrives there and not
                    // as this method's return value.
                    repository0.postAsync("registration_send", payload0, resultCallback0);
                    return unit;

                default:
                    // In this branch target is the password field and extra is the service, the
                    // reverse of kind 1, where target is the activity.
                    EditText passwordField = (EditText) target;
                    AuthCallbackAdapter authService = (AuthCallbackAdapter) extra;
                    String phoneNumber = (String) arg1;
                    Transformer resultCallback1 = (Transformer) arg2;

                    CharSequence passwordText = passwordField.getText();
                    boolean isInvalidPassword = false;

                    // A null or empty password is never sent. The callback receives an Failure
                    // instead.
                    if (passwordText == null || passwordText.length() == 0) {
                        isInvalidPassword = true;
                    }

                    if (isInvalidPassword) {
                        IllegalArgumentException exception = new IllegalArgumentException("请先输入当前账号密码。");
                        Failure errorResult = new Failure(exception);
                        // The local error reaches the same callback a server failure would,
                        // wrapped as an Failure.
                        resultCallback1.transform(new Result(errorResult));
                    } else {
                        JSONObject payload1 = new JSONObject()
                                .put("phone", phoneNumber)
                                .put("current_password", passwordField.getText().toString());
                        payload1.getClass();

                        authService.callWith("bind_send", payload1, resultCallback1);
                    }
                    return unit;
            }
        } catch (Throwable error) {
            // Any Throwable, including JSONException from put, leaves unchanged through the
            // rethrow helper.
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
