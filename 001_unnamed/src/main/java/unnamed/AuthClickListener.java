/*
 * Handles a click on one of two auth actions, chosen by which constructor built the listener:
 * logging in with an account and password, or sending an email verification code for an account.
 * Each path reads the inputs. If they fail validation, it writes a warning to the status view and
 * stops. Otherwise it disables and dims the action view and hands an AuthRequest to the activity's
 * SessionManager together with a result handler.
 */
package unnamed;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.regex.Pattern;

public final class AuthClickListener implements View.OnClickListener {
    /**
     * The clicked control: a LinearLayout in login mode and a TextView in email mode, cast back to
     * that type in onClick.
     */
    public final View actionView;
    public final EditText accountInput;
    public final AuthActivity activity;
    public final EditText secondaryInput;
    public final TextView statusView;
    // 0: login with account and password, 1: send an email verification code
    public final int mode;

    /**
     * Login-mode constructor, where the second EditText is the password field and the LinearLayout
     * is the login control.
     */
    public AuthClickListener(EditText editText, EditText editText2, LinearLayout linearLayout, TextView textView, AuthActivity authActivity) {
        this.mode = 0;
        this.accountInput = editText;
        this.secondaryInput = editText2;
        this.statusView = textView;
        this.actionView = linearLayout;
        this.activity = authActivity;
    }

    /**
     * Email-mode constructor, where the second EditText holds the email address and the last
     * TextView is the send control.
     */
    public AuthClickListener(EditText editText, EditText editText2, AuthActivity authActivity, TextView textView, TextView textView2) {
        this.mode = 1;
        this.accountInput = editText;
        this.secondaryInput = editText2;
        this.activity = authActivity;
        this.statusView = textView;
        this.actionView = textView2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        EditText editText = this.accountInput;
        EditText editText2 = this.secondaryInput;
        AuthActivity authActivity = this.activity;
        TextView textView = this.statusView;
        View view2 = this.actionView;
        // Only mode 0 takes the login branch; any other value falls into the email branch.
        switch (i) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) view2;
                int i2 = AuthActivity.colorSurface;
                // The account is trimmed but the password is used as typed, so leading or trailing
                // spaces stay part of it. Either one being blank stops the login with a warning.
                String obj = StringUtils.trim(editText.getText().toString()).toString();
                String str = editText2.getText().toString();
                if (StringUtils.isBlank(obj) || StringUtils.isBlank(str)) {
                    textView.setText("请填写账号和密码。");
                    textView.setTextColor(AuthActivity.colorWarning);
                    return;
                } else {
                    // Disabling the control and dimming it to 55% blocks repeat taps while the
                    // request is running.
                    linearLayout.setEnabled(false);
                    linearLayout.setAlpha(0.55f);
                    textView.setText("正在安全登录…");
                    SessionManager sessionManager = authActivity.repository;
                    // A missing repository ends the click with an exception instead of sending the
                    // request.
                    if (sessionManager == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }
                    sessionManager.execute(new AuthResultHandler(editText2, linearLayout, authActivity, textView),
                            new AuthRequest(sessionManager, obj, str, 1));
                    return;
                }
            default:
                TextView textView2 = (TextView) view2;
                int Intrinsics2 = AuthActivity.colorWarning;
                String obj2 = StringUtils.trim(editText.getText().toString()).toString();
                String obj3 = StringUtils.trim(editText2.getText().toString()).toString();
                // The whole account must be 3 to 32 ASCII letters or digits, so "ab" and "user_1"
                // are rejected while "user1" passes. The trimmed email is then checked against
                // Android's EMAIL_ADDRESS pattern.
                Pattern pattern = Pattern.compile("[A-Za-z0-9]{3,32}");
                if (!pattern.matcher(obj2).matches()) {
                    textView.setText("请先填写有效账号。");
                    textView.setTextColor(Intrinsics2);
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(obj3).matches()) {
                    textView.setText("请填写有效邮箱地址。");
                    textView.setTextColor(Intrinsics2);
                    return;
                } else {
                    textView2.setEnabled(false);
                    textView2.setAlpha(0.55f);
                    int i4 = AuthActivity.colorAccent;
                    textView.setText("正在发送邮箱验证码…");
                    textView.setTextColor(i4);
                    SessionManager sessionManager3 = authActivity.repository;
                    if (sessionManager3 == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }
                    BindEmailResultHandler bindEmailResultHandler = new BindEmailResultHandler(authActivity, textView, textView2, 1);
                    // The trailing int given to AuthRequest is 0 here and 1 in the login branch.
                    sessionManager3.execute(bindEmailResultHandler, new AuthRequest(sessionManager3, obj2, obj3, 0));
                    return;
                }
        }
    }
}
