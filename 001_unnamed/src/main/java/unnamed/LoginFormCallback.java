/*
 * Handles three kinds of updates for a LoginView, chosen by kind. Kind 0 takes a Boolean that
 * shows or hides the view, resets the form on hide and switches the source field's hint. Kind 1
 * handles the result of a password reset, and any other kind handles the result of a login. Both
 * re-enable submit and touch the hint only while the view is attached and shown.
 */
package unnamed;

import android.widget.TextView;

public final class LoginFormCallback implements Transformer {
    public final int kind;
    public final LoginView view;

    public LoginFormCallback(LoginView loginView, int kind) {
        this.kind = kind;
        this.view = loginView;
    }

    @Override
    public final Object transform(Object input) {
        int kind = this.kind;
        int visible = 0;
        UnitValue unit = UnitValue.INSTANCE;
        LoginView loginView = this.view;
        switch (kind) {
            case 0: {
                boolean shown = (Boolean) input;
                loginView.shown = shown;
                // 8 is View.GONE and visible stays 0, which is View.VISIBLE.
                loginView.setVisibility(!shown ? 8 : visible);
                if (!shown) {
                    loginView.resetForm();
                }
                loginView.loginPanel.setSendEnabled(shown);
                TextView sourceField = loginView.sourceField;
                if (sourceField != null) {
                    // When hidden, the hint that LoginView saved at construction is restored.
                    sourceField.setHint(shown ? "账号 / 邮箱 / 手机号" : loginView.hintText);
                }
                return unit;
            }
            case 1: {
                Result result = (Result) input;
                TextView submitButton = loginView.submitButton;
                PhoneLoginView loginPanel = loginView.loginPanel;
                submitButton.setEnabled(true);
                // The button is re-enabled in every case, but the UI updates are skipped once the
                // view is detached or hidden.
                if (loginView.isAttachedToWindow() && loginView.shown) {
                    Object value = result.value;
                    // Success leaves reset mode and shows a success hint. A Failure shows its
                    // message, or a default text when the message is null.
                    if (!(value instanceof Failure)) {
                        loginView.setResetMode(false);
                        loginPanel.hintView.setText("密码已重置，请重新登录。");
                    }
                    Throwable error = Result.exceptionOrNull(value);
                    if (error != null) {
                        TextView hintView = loginPanel.hintView;
                        String message = error.getMessage();
                        hintView.setText(message == null ? "密码重置失败" : message);
                    }
                }
                return unit;
            }
            default: {
                Result result = (Result) input;
                loginView.submitButton.setEnabled(true);
                if (loginView.isAttachedToWindow() && loginView.shown) {
                    Object value = result.value;
                    // A successful login closes the form and restores the hidden children through
                    // resetForm.
                    if (!(value instanceof Failure)) {
                        loginView.resetForm();
                    }
                    Throwable error = Result.exceptionOrNull(value);
                    if (error != null) {
                        TextView hintView = loginView.loginPanel.hintView;
                        String message = error.getMessage();
                        hintView.setText(message == null ? "登录失败" : message);
                    }
                }
                return unit;
            }
        }
    }
}
