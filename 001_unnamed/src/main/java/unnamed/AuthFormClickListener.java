/*
 * Handles the click on one of two auth forms, chosen by which constructor built the listener. Mode
 * 0, whose action view is a LinearLayout, logs in with account and password. Mode 1, whose action
 * view is a TextView, asks for an email verification code for an account. Each click reads and
 * checks both EditText fields and writes a warning to the status view when a check fails.
 * Otherwise it disables and dims the action view, shows a progress message and queues a LoginTask
 * on the activity's SessionManager, together with a callback for the result.
 */
package unnamed;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.regex.Pattern;

public final class AuthFormClickListener implements View.OnClickListener {

    /**
     * 0 for the login form and 1 for the email-code form. onClick sends 0 to case 0 and every
     * other value to the default branch, so the constructor also decides how actionView is cast.
     */
    public final int mode;

    public final View actionView;

    /**
     * The form's second input: the password in mode 0 and the email address in mode 1.
     */
    public final EditText password;

    public final AuthActivity activity;

    public final TextView statusView;

    public final EditText accountInput;

    /**
     * Mode 1 constructor. Its argument order differs from the mode 0 one, which takes the layout
     * third and the activity last.
     */
    public AuthFormClickListener(EditText accountInput, EditText password, AuthActivity activity, TextView statusView, TextView actionView) {
        this.mode = 1;
        this.accountInput = accountInput;
        this.password = password;
        this.activity = activity;
        this.statusView = statusView;
        this.actionView = actionView;
    }
    public AuthFormClickListener(EditText accountInput, EditText password, LinearLayout actionView, TextView statusView, AuthActivity activity) {
        this.mode = 0;
        this.accountInput = accountInput;
        this.password = password;
        this.statusView = statusView;
        this.actionView = actionView;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int mode = this.mode;
        View actionView = this.actionView;
        TextView statusView = this.statusView;
        AuthActivity activity = this.activity;
        EditText passwordInput = this.password;
        EditText input = this.accountInput;

        switch (mode) {
            default:
                // Mode 1 path. The cast holds because only the mode 1 constructor takes a
                // TextView.
                TextView tv = (TextView) actionView;
                int warningColor = AuthActivity.warningColor;
                // Both fields are trimmed before they are checked, so " abc " is treated as the
                // account "abc".
                String account = StringUtils.trim(input.getText().toString()).toString();
                String email = StringUtils.trim(passwordInput.getText().toString()).toString();

                // The whole account must be 3 to 32 ASCII letters or digits: "ab" and "ab_c" fail,
                // while "abc123" passes. The email is checked only after the account passes, so
                // only one warning shows at a time.
                Pattern accountRegex = Pattern.compile("[A-Za-z0-9]{3,32}");
                boolean invalidAccount = !accountRegex.matcher(account).matches();
                if (invalidAccount) {
                    activity.getClass();

                    statusView.setText("请先填写有效账号。");
                    statusView.setTextColor(warningColor);
                } else {
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        // The action view is disabled and dimmed before the request is queued, so
                        // it shows as busy while the code is sent.
                        tv.setEnabled(false);
                        tv.setAlpha(0.55f);
                        int color = AuthActivity.accentColor;
                        activity.getClass();
                        statusView.setText("正在发送邮箱验证码…");
                        statusView.setTextColor(color);
                        SessionManager repo = activity.repository;
                        if (repo == null) {
                            AppUtils.throwUninitialized("repository");
                            return;
                        } else {
                            // The final argument to LoginTask is 0 here and 1 in the login branch.
                            repo.enqueue(new SettingsBinder(activity, statusView, tv, 1), new LoginTask(repo, account, email, 0));
                        }
                    } else {
                        activity.getClass();

                        statusView.setText("请填写有效邮箱地址。");
                        statusView.setTextColor(warningColor);
                    }
                }
                break;

            case 0:
                LinearLayout ll = (LinearLayout) actionView;
                String account2 = StringUtils.trim(input.getText().toString()).toString();
                // Unlike the account, the password is not trimmed, so leading or trailing spaces
                // stay part of it.
                String password = passwordInput.getText().toString();
                boolean emptyAccount = StringUtils.isBlank(account2);
                if (!emptyAccount) {
                    boolean hasPassword = !StringUtils.isBlank(password);
                    if (hasPassword) {
                        // This progress message sets no text color, so the status view keeps its
                        // current color.
                        ll.setEnabled(false);
                        ll.setAlpha(0.55f);
                        statusView.setText("正在安全登录…");
                        SessionManager repo2 = activity.repository;
                        if (repo2 != null) {
                            // Queues the login with the handler's handle method as the callback.
                            // It then returns so that the warning below is not shown.
                            repo2.enqueue(new DpiSaveHandler(passwordInput, ll, activity, statusView)::handle, new LoginTask(repo2, account2, password, 1));
                            return;
                        } else {
                            AppUtils.throwUninitialized("repository");
                            return;
                        }
                    }
                }
                // Reached when the account or the password is blank.
                statusView.setText("请填写账号和密码。");
                statusView.setTextColor(AuthActivity.warningColor);
                break;
        }
    }

}
