/*
 * Runs one of two deferred actions, chosen by kind, over the positional objects passed to the
 * constructor, so each field means something different per kind. Kind 0 treats them as
 * registration inputs, posts them through the API client and returns the parsed session. Any other
 * kind treats them as email-binding widgets: it validates the email and password, disables the
 * send button and calls email_bind_send with an AuthResultHandler for the reply. Checked
 * exceptions from JSON building escape unwrapped through sneakyThrow.
 */
package unnamed;

import android.os.Handler;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

public final class FormSubmitTask implements ResultReceiver {
    /**
     * Selects the branch in call: 0 is registration and any other value is email binding.
     */
    public final int kind;
    public final Object repo;
    public final Object value;
    public final Object username;
    public final Serializable password2;
    public final Serializable email;
    public final Object emailCode;
    public final Object phone;
    public final Object phoneCode;

    /**
     * Each argument's role depends on kind, so callers must match the casts in call or get a
     * ClassCastException.
     */
    public FormSubmitTask(Object repo, Object value, Object username, Serializable password2, Serializable email, Object emailCode, Object phone, Object phoneCode, int kind) {
        this.kind = kind;
        this.repo = repo;
        this.value = value;
        this.username = username;
        this.password2 = password2;
        this.email = email;
        this.emailCode = emailCode;
        this.phone = phone;
        this.phoneCode = phoneCode;
    }

    @Override // unnamed.TaskSupplier
    public final Object call() {
        try {
            switch (this.kind) {
                case 0: {
                    SessionManager sessionManager = (SessionManager) this.repo;
                    String accountName = (String) this.value;
                    String password = (String) this.username;
                    String passwordConfirm = (String) this.password2;
                    String emailAddress = (String) this.email;
                    String emailVerifyCode = (String) this.emailCode;
                    String phoneNumber = (String) this.phone;
                    String phoneVerifyCode = (String) this.phoneCode;
                    ApiClient client = sessionManager.client;
                    JSONObject object = new JSONObject().put("username", accountName).put("password", password)
                            .put("password_confirm", passwordConfirm).put("email", emailAddress).put("email_code", emailVerifyCode)
                            .put("phone", phoneNumber).put("phone_code", phoneVerifyCode);
                    // The session parsed from the reply becomes the task's result, unlike the
                    // other branch, which always yields UnitValue.
                    return sessionManager.parseSession(ApiClient.request(client, 3, object, 4), "");
                }
                default: {
                    EditText emailInput = (EditText) this.repo;
                    EditText passwordInput = (EditText) this.value;
                    TextView hintView = (TextView) this.username;
                    PatternHolder sendHolder = (PatternHolder) this.password2;
                    AuthCallbackAdapter api = (AuthCallbackAdapter) (Object) this.email;
                    EditText codeInput = (EditText) this.emailCode;
                    Handler handler = (Handler) this.phone;
                    SessionStore sessionStore = (SessionStore) this.phoneCode;
                    // An invalid email and an empty password show the same hint, so the user is
                    // not told which check failed.
                    if (Patterns.EMAIL_ADDRESS.matcher(StringUtils.trim(emailInput.getText().toString()).toString()).matches()) {
                        CharSequence passwordText = passwordInput.getText();
                        // Only emptiness is checked here, so any non-empty password passes.
                        if (passwordText != null && passwordText.length() != 0) {
                            // sendHolder.value must have been set before this runs; otherwise an
                            // uninitialized-property error is thrown.
                            Object sendButton = sendHolder.value;
                            if (sendButton == null) {
                                AppUtils.throwUninitialized("send");
                                throw null;
                            }
                            ((Button) sendButton).setEnabled(false);
                            // Params are built from the email, password and code fields together.
                            JSONObject params = AppUtils.emailBindParams(emailInput, passwordInput, codeInput);
                            api.callWith("email_bind_send", params, new AuthResultHandler(hintView, handler, sessionStore, sendHolder));
                        } else {
                            hintView.setText("请填写有效邮箱及当前账号密码。");
                        }
                    } else {
                        hintView.setText("请填写有效邮箱及当前账号密码。");
                    }
                    // Returns UnitValue on every branch, including validation failures.
                    return UnitValue.INSTANCE;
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
