/*
 * Click handler for a registration form. It checks the inputs in a fixed order, shows the first
 * failure in statusText in the warning color, and stops there. The order is phone binding,
 * account, password length, password match, then the email address and its 6-digit code, both only
 * when the email box is ticked. When every check passes, it disables and dims the submit button,
 * shows a progress message, and enqueues a FormSubmitTask on the activity's SessionManager with a
 * RegisterResultHandler for the result.
 */
package unnamed;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.regex.Pattern;

public final class RegisterClickListener implements View.OnClickListener {
    public final EditText accountField;
    public final EditText passwordField;
    public final EditText confirmField;
    public final CheckBox emailCheckBox;
    public final EditText emailField;
    public final EditText emailCodeField;
    public final PhoneLoginView phoneView;
    public final AuthActivity activity;
    public final TextView statusText;
    public final LinearLayout submitButton;

    public RegisterClickListener(EditText editText, EditText editText2, EditText editText3, CheckBox checkBox, EditText editText4, EditText editText5, PhoneLoginView phoneLoginView, AuthActivity authActivity, TextView textView, LinearLayout linearLayout) {
        this.accountField = editText;
        this.passwordField = editText2;
        this.confirmField = editText3;
        this.emailCheckBox = checkBox;
        this.emailField = editText4;
        this.emailCodeField = editText5;
        this.phoneView = phoneLoginView;
        this.activity = authActivity;
        this.statusText = textView;
        this.submitButton = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Account, email and email code are trimmed. Password and confirmation are kept as typed,
        // so leading or trailing spaces count.
        String obj = StringUtils.trim(this.accountField.getText().toString()).toString();
        String obj2 = this.passwordField.getText().toString();
        String obj3 = this.confirmField.getText().toString();
        // With the email box unticked, email and code are sent as empty strings and their checks
        // below are skipped.
        String obj4 = this.emailCheckBox.isChecked() ? StringUtils.trim(this.emailField.getText().toString()).toString() : "";
        String obj5 = this.emailCheckBox.isChecked() ? StringUtils.trim(this.emailCodeField.getText().toString()).toString() : "";
        PhoneLoginView phoneLoginView = this.phoneView;
        // validate() returns an error message or null. It runs only when phone binding is enabled
        // and its checkbox is ticked.
        String phoneError = (phoneLoginView.bindingEnabled && phoneLoginView.bindCheckBox.isChecked()) ? phoneLoginView.phoneInput.validate() : null;
        if (phoneError != null) {
            this.statusText.setText(phoneError);
            this.statusText.setTextColor(AuthActivity.colorWarning);
            return;
        }
        // "ab" fails because it is too short and "user_1" fails because of the underscore; "user1"
        // passes.
        if (!Pattern.compile("[A-Za-z0-9]{3,32}").matcher(obj).matches()) {
            this.statusText.setText("账号须为 3–32 位字母或数字。");
            this.statusText.setTextColor(AuthActivity.colorWarning);
            return;
        }
        // length() counts UTF-16 chars, so "12345" fails and "123456" passes.
        if (obj2.length() < 6) {
            this.statusText.setText("密码至少需要 6 个字符。");
            this.statusText.setTextColor(AuthActivity.colorWarning);
            return;
        }
        if (!obj2.equals(obj3)) {
            this.statusText.setText("两次输入的密码不一致。");
            this.statusText.setTextColor(AuthActivity.colorWarning);
            return;
        }
        // The email check runs only after all account and password checks have passed.
        if (this.emailCheckBox.isChecked() && !Patterns.EMAIL_ADDRESS.matcher(obj4).matches()) {
            this.statusText.setText("请填写有效邮箱地址。");
            this.statusText.setTextColor(AuthActivity.colorWarning);
            return;
        }
        if (this.emailCheckBox.isChecked() && !Pattern.compile("[0-9]{6}").matcher(obj5).matches()) {
            this.statusText.setText("请输入 6 位邮箱验证码。");
            this.statusText.setTextColor(AuthActivity.colorWarning);
            return;
        }
        // Disabling the button before enqueueing stops a second click from starting another
        // submission while this one is pending.
        this.submitButton.setEnabled(false);
        this.submitButton.setAlpha(0.55f);
        this.statusText.setText("正在创建账号并登录…");
        this.statusText.setTextColor(AuthActivity.colorAccent);
        SessionManager sessionManager = this.activity.repository;
        if (sessionManager == null) {
            AppUtils.throwUninitialized("repository");
            throw null;
        }
        // Phone number and code are read whatever the state of the binding checkbox.
        String phoneNumber = phoneLoginView.getPhoneNumber();
        String phoneCode = phoneLoginView.getPhoneCode();
        RegisterResultHandler registerResultHandler = new RegisterResultHandler(this.passwordField, this.confirmField, this.submitButton, this.statusText, this.activity);
        // Both password and confirmation are passed on; by this point they are known to be equal.
        sessionManager.enqueue(registerResultHandler, new FormSubmitTask(sessionManager, obj, obj2, obj3, obj4, obj5, phoneNumber, phoneCode, 0));
    }
}
