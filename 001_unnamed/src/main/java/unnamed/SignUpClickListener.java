package unnamed;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.regex.Pattern;

/**
 * Validates the sign-up form on click and, once every check passes, hands a FormSubmitTask and an
 * AuthResultHandler to the session manager. Checks run in a fixed order: username, password
 * length, confirmation match, then email and a six-digit code when the email option is checked.
 * The first failure writes its message in the warning colour and stops. On success the form is
 * dimmed and disabled and a progress message is shown before submitting.
 */
public final class SignUpClickListener implements View.OnClickListener {
    public final EditText confirmField;
    public final CheckBox emailOptInCheck;
    public final EditText emailField;
    public final EditText codeField;
    public final AuthActivity activity;
    public final LinearLayout formContainer;
    public final TextView statusView;
    public final EditText passwordField;
    public final EditText usernameField;

    public SignUpClickListener(EditText editText, EditText editText2, EditText editText3, CheckBox emailOptInCheck, EditText editText4, EditText editText5, AuthActivity activity, TextView textView, LinearLayout linearLayout) {
        this.usernameField = editText;
        this.passwordField = editText2;
        this.confirmField = editText3;
        this.emailOptInCheck = emailOptInCheck;
        this.emailField = editText4;
        this.codeField = editText5;
        this.activity = activity;
        this.statusView = textView;
        this.formContainer = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        int warningColor = AuthActivity.warningColor;

        // The username, and the email and code when used, are trimmed; passwords are taken as
        // typed, so spaces count toward length and matching.
        String username = StringUtils.trim(this.usernameField.getText().toString()).toString();

        EditText passwordField = this.passwordField;
        String password = passwordField.getText().toString();

        EditText confirmField = this.confirmField;
        String confirmation = confirmField.getText().toString();

        CompoundButton emailOptIn = this.emailOptInCheck;
        boolean checked = emailOptIn.isChecked();
        String empty = "";
        String email;
        // With the email option off, email and code stay empty strings and skip their checks.
        if (checked) {
            email = StringUtils.trim(this.emailField.getText().toString()).toString();
        } else {
            email = "";
        }

        String code = emailOptIn.isChecked() ? StringUtils.trim(this.codeField.getText().toString()).toString() : empty;

        // matches needs the whole string to fit, so only 3 to 32 ASCII letters or digits pass; for
        // example, ab is too short and a_b1 fails on the underscore.
        Pattern pattern = Pattern.compile("[A-Za-z0-9]{3,32}");
        pattern.getClass();
        username.getClass();
        boolean matches = pattern.matcher(username).matches();

        AuthActivity activity = this.activity;
        TextView statusView = this.statusView;

        if (!matches) {
            activity.getClass();
            statusView.setText("账号须为 3–32 位字母或数字。");
            statusView.setTextColor(warningColor);
            return;
        }

        // Length counts UTF-16 chars; for example, 12345 is rejected and 123456 passes.
        if (password.length() < 6) {
            activity.getClass();
            statusView.setText("密码至少需要 6 个字符。");
            statusView.setTextColor(warningColor);
            return;
        }

        if (!password.equals(confirmation)) {
            activity.getClass();
            statusView.setText("两次输入的密码不一致。");
            statusView.setTextColor(warningColor);
            return;
        }

        // Uses the platform's built-in email address pattern.
        if (emailOptIn.isChecked() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            activity.getClass();
            statusView.setText("请填写有效邮箱地址。");
            statusView.setTextColor(warningColor);
            return;
        }

        if (emailOptIn.isChecked()) {
            // Exactly six ASCII digits; for example, 12345a and 1234567 are both rejected.
            Pattern codePattern = Pattern.compile("[0-9]{6}");
            codePattern.getClass();
            code.getClass();
            if (!codePattern.matcher(code).matches()) {
                activity.getClass();
                statusView.setText("请输入 6 位邮箱验证码。");
                statusView.setTextColor(warningColor);
                return;
            }
        }

        LinearLayout formContainer = this.formContainer;
        // setEnabled on the container does not disable its child views; the lower alpha marks the
        // form as busy.
        formContainer.setEnabled(false);
        formContainer.setAlpha(0.55f);

        int accentColor = AuthActivity.accentColor;

        activity.getClass();
        statusView.setText("正在创建账号并登录…");
        statusView.setTextColor(accentColor);

        SessionManager authRepository = activity.repository;
        if (authRepository == null) {
            AppUtils.throwUninitialized("repository");
            throw null;
        }

        AuthResultHandler callback = new AuthResultHandler(passwordField, formContainer, activity, statusView);
        confirmation.getClass();
        email.getClass();
        code.getClass();
        // The task gets the trimmed username, email and code and the raw password and confirmation
        // that passed the checks above.
        authRepository.observeResult(callback, new FormSubmitTask(authRepository, username, password, confirmation, email, code, "", "", 0));
    }
}
