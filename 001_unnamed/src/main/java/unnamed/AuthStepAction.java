/*
 * Runs one auth-screen step, chosen by the mode given at construction, against the AuthActivity it
 * holds, and returns UnitValue.INSTANCE to satisfy ResultReceiver. Most modes only navigate, and
 * several map to the same activity method: showLoginOptions, showRegister or showEmailLogin. Mode
 * 5 builds the password login form inline, mode 11 restores a stored session through the
 * SessionManager, and any mode outside 0..12 starts phone verification. Modes 5 and 11, and the
 * default, need activity.repository to be assigned beforehand.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.R;
import com.cyvevel.autodpi.auth.AuthActivity;

public final class AuthStepAction implements ResultReceiver {

    /**
     * Selects the branch in call. The constructor does not check it, so any value outside 0..12
     * falls to the phone-verification default.
     */
    public final int mode;
    public final AuthActivity activity;

    public AuthStepAction(AuthActivity authActivity, int i) {
        this.mode = i;
        this.activity = authActivity;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.refreshAccount();
                return UnitValue.INSTANCE;
            }
            case 1: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showLoginOptions(null);
                return UnitValue.INSTANCE;
            }
            case 2: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showRegister();
                return UnitValue.INSTANCE;
            }
            case 3: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showLoginOptions(null);
                return UnitValue.INSTANCE;
            }
            case 4: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showLoginOptions(null);
                return UnitValue.INSTANCE;
            }
            case 5: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.screen = AuthScreen.PASSWORD;
                LinearLayout createHeader = authActivity.createHeader("账号登录", "使用已有网站账号或已验证邮箱");
                EditText input = authActivity.input("账号或邮箱", 1);
                input.setSingleLine(true);
                input.setAutofillHints("username");
                // Input type 129 is text with the password variation, so the characters are
                // masked; the account field above uses plain text (1).
                EditText input2 = authActivity.input("密码", 129);
                input2.setSingleLine(true);
                input2.setAutofillHints("password");
                TextView caption = authActivity.bodyText("");
                // Gravity 17 centers the caption both horizontally and vertically. It starts empty
                // and is handed to the click listener below.
                caption.setGravity(17);
                createHeader.addView(input);
                createHeader.addView(input2);
                createHeader.addView(caption);
                LinearLayout actionButton = authActivity.createIconButton("登录", true, R.drawable.ic_account_login, new ServiceTask(0));
                // The click listener is bound directly to the button with both fields, the button
                // itself and the caption, rather than through the action passed to
                // createIconButton.
                PasswordLoginClickListener clickListener = new PasswordLoginClickListener(input, input2, actionButton, caption, authActivity);
                ((View) actionButton).setOnClickListener(clickListener);
                createHeader.addView(actionButton);
                SessionManager authRepository = authActivity.repository;
                // repository must be assigned before this step; otherwise throwUninitialized is
                // reached and nothing after it runs.
                if (authRepository == null) {
                    AppUtils.throwUninitialized("repository");
                    throw null;
                }
                // LoginView receives the repository's phoneVerification and the activity's input,
                // actionButton and bodyText builders, each as an adapter. It also gets the four
                // password-form views as a list and the account field separately.
                createHeader.addView(new LoginView(authActivity, new AuthCallbackAdapter(3, authRepository, SessionManager.class, "phoneVerification", "phoneVerification(Ljava/lang/String;Lorg/json/JSONObject;Lkotlin/jvm/functions/Function1;)V", 0, 0, 1), new AuthRequestAdapter(1, authActivity), new AuthCallbackAdapter(2, authActivity, AuthActivity.class, "input", "input(Ljava/lang/String;I)Landroid/widget/EditText;", 0, 0, 2), new AuthCallbackAdapter(3, authActivity, AuthActivity.class, "actionButton", "actionButton(Ljava/lang/String;ZLkotlin/jvm/functions/Function0;)Landroid/widget/TextView;", 0, 0, 3), new ActivityTask2(1, authActivity, AuthActivity.class, "bodyText", "bodyText(Ljava/lang/String;)Landroid/widget/TextView;", 0, 0, 4), ListUtil.listOf(new View[]{input, input2, caption, actionButton}), input));
                // The register and back buttons reuse this class with modes 2 and 3, which call
                // showRegister and showLoginOptions(null).
                createHeader.addView(authActivity.createIconButton("注册新账号", false, R.drawable.ic_account_register, new AuthStepAction(authActivity, 2)));
                createHeader.addView(authActivity.actionButton("‹  返回", false, new AuthStepAction(authActivity, 3)));
                authActivity.showScreen(createHeader, false);
                return UnitValue.INSTANCE;
            }
            case 6: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showEmailLogin();
                return UnitValue.INSTANCE;
            }
            case 7: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showLoginOptions(null);
                return UnitValue.INSTANCE;
            }
            case 8: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showRegister();
                return UnitValue.INSTANCE;
            }
            case 9: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showEmailLogin();
                return UnitValue.INSTANCE;
            }
            case 10: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                authActivity.showStart(true);
                return UnitValue.INSTANCE;
            }
            case 11: {
                AuthActivity authActivity = this.activity;
                SessionManager authRepository = authActivity.repository;
                if (authRepository == null) {
                    AppUtils.throwUninitialized("repository");
                    throw null;
                }
                AuthTask task = new AuthTask(authActivity, 2);
                // A released repository does nothing here, so the AuthTask is never run.
                if (!authRepository.released) {
                    StoredSession session = authRepository.store.loadSession();
                    // Without a stored session, the store is cleared and the task is posted to the
                    // main thread at once. With a session, RepositoryWorkTask handles it on the
                    // executor.
                    if (session == null) {
                        authRepository.store.clear();
                        authRepository.mainHandler.post(new RepositoryPostTask(authRepository, task, 1));
                    } else {
                        authRepository.executor.execute(new RepositoryWorkTask(authRepository, session, task, 6));
                    }
                }
                return UnitValue.INSTANCE;
            }
            case 12: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                // Mode 12 only closes the auth activity; this branch sets no result.
                authActivity.finish();
                return UnitValue.INSTANCE;
            }
            default: {
                AuthActivity authActivity = this.activity;
                int i = AuthActivity.marker;
                SessionManager authRepository = authActivity.repository;
                // The adapter is bound to this repository's phoneVerification and passed to
                // AppUtils.launchPhoneVerification.
                if (authRepository != null) {
                    AppUtils.launchPhoneVerification(authActivity, new AuthCallbackAdapter(3, authRepository, SessionManager.class, "phoneVerification", "phoneVerification(Ljava/lang/String;Lorg/json/JSONObject;Lkotlin/jvm/functions/Function1;)V", 0, 0, 0));
                    return UnitValue.INSTANCE;
                }
                AppUtils.throwUninitialized("repository");
                throw null;
            }
        }
    }
}
