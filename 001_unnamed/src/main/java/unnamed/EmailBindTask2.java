/*
 * Checks an email form and, depending on which constructor built it, either submits an
 * email-binding request or asks for confirmation before unbinding. The binding path requires a
 * valid email pattern, a non-empty password and a six-digit code. It then disables the submit
 * button and hands a JSON body and a BindResultHandler to the client under email_bind_complete.
 * The unbind path only opens a dialog whose positive button passes the same inputs to
 * UnbindEmailClickListener. Each path reports missing input through statusView.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * kind tells what owner holds: 0 is an PatternHolder whose value is the submit button (binding),
 * 1 is the Activity that hosts the unbind dialog.
 */
public final class EmailBindTask2 implements ResultReceiver {
    public final AuthCallbackAdapter client;
    public final EditText codeInput;
    public final TextView messageView;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final TextView statusView;
    public final Object owner;
    public final int kind;

    /**
     * Builds the unbind variant; the activity becomes owner and serves as the dialog context.
     */
    public EmailBindTask2(EditText emailInput, TextView statusView, Activity activity, AuthCallbackAdapter client, EditText passwordInput, EditText codeInput, TextView messageView) {
        kind = 1;
        this.emailInput = emailInput;
        this.statusView = statusView;
        this.owner = activity;
        this.client = client;
        this.passwordInput = passwordInput;
        this.codeInput = codeInput;
        this.messageView = messageView;
    }

    /**
     * Builds the bind variant; the holder's value must already hold the submit button by the time
     * call runs.
     */
    public EmailBindTask2(EditText emailInput, EditText passwordInput, EditText codeInput, TextView statusView, PatternHolder holder, AuthCallbackAdapter client, TextView messageView) {
        kind = 0;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.codeInput = codeInput;
        this.statusView = statusView;
        this.owner = holder;
        this.client = client;
        this.messageView = messageView;
    }

    @Override
    public final Object call() {
        int k = kind;
        UnitValue unit = UnitValue.INSTANCE;
        Object o = owner;
        switch (k) {
            case 0: {
                PatternHolder holder = (PatternHolder) o;
                // All three checks must pass, and failing any one falls through to the shared
                // prompt below. Email and code go through StringUtils.trim before matching, while
                // the password is only checked for being non-null and non-empty.
                if (Patterns.EMAIL_ADDRESS.matcher(StringUtils.trim(emailInput.getText().toString()).toString()).matches()) {
                    CharSequence password = passwordInput.getText();
                    if (password != null && password.length() != 0) {
                        String code = StringUtils.trim(codeInput.getText().toString()).toString();
                        // matches() requires the whole string to fit, so the code must be exactly
                        // six ASCII digits: 12345 and 1234567 both fail.
                        if (Pattern.compile("[0-9]{6}").matcher(code).matches()) {
                            Object b = holder.value;
                            // A null holder value is reported through throwUninitialized with the
                            // name complete; the throw null after it ends the branch even if that
                            // call returns.
                            if (b == null) {
                                AppUtils.throwUninitialized("complete");
                                throw null;
                            }
                            ((Button) b).setEnabled(false);
                            JSONObject json = AppUtils.buildEmailBindJson(emailInput, passwordInput, codeInput);
                            
                            BindResultHandler handler = new BindResultHandler(holder, passwordInput, codeInput, emailInput, statusView, messageView);
                            client.callWith("email_bind_complete", json, handler);
                            return unit;
                        }
                    }
                }
                statusView.setText("请填写邮箱、密码和 6 位验证码。");
                return unit;
            }
            default: {
                Activity activity = (Activity) o;
                // The confirmation dialog opens only when emailInput has text; otherwise
                // statusView shows the prompt and nothing is sent.
                if (emailInput.getText() != null && emailInput.getText().length() != 0) {
                    new AlertDialog.Builder(activity).setTitle("解除邮箱绑定").setMessage("确认解除该账号的邮箱绑定？").setNegativeButton("取消", null).setPositiveButton("解绑", new UnbindEmailClickListener(client, passwordInput, emailInput, codeInput, statusView, messageView)).show();
                } else {
                    statusView.setText("请先输入当前账号密码。");
                }
                return unit;
            }
        }
    }
}
