/*
 * Runs one login-form action chosen by mode. Mode 0 leaves reset mode, 1 resets the form, 2 enters
 * reset mode, and any other mode submits. Submit checks the panel's validation first and shows any
 * message in the hint view. Otherwise it either posts a reset_complete request with the new
 * password or passes phone and code to the controller's loginWithPhoneCode. The button is disabled
 * before either request, so further taps are ignored by the enabled check; results arrive through
 * LoginFormCallback with mode 1 or 2.
 */
package unnamed;

import android.widget.TextView;

import org.json.JSONObject;

public final class ResetPasswordAction implements ResultReceiver {
   public final int mode;
   public final LoginView loginView;

   public ResetPasswordAction(LoginView loginView, int mode) {
      this.mode = mode;
      this.loginView = loginView;
   }

   public Object call() {
      try {
         switch(mode) {
         case 0:
            loginView.setResetMode(false);
            break;
         case 1:
            loginView.resetForm();
            break;
         case 2:
            loginView.setResetMode(true);
            break;
         default:
            LoginView form = loginView;
            TextView button = form.submitButton;
            PhoneLoginView panel = form.loginPanel;
            // When the form is hidden or the button disabled, the tap does nothing and UnitValue
            // is still returned.
            if (form.shown && button.isEnabled()) {
               String error = panel.validationError();
               TextView hint = panel.hintView;
               // A panel validation error takes precedence, and the password checks are not
               // reached.
               if (error != null) {
                  hint.setText((CharSequence) error);
               } else {
                  String phone = panel.getPhone();
                  String code = panel.getCode();
                  if (form.resetMode) {
                     String newPassword = form.newPasswordInput.getText().toString();
                     String confirmPassword = form.confirmPasswordInput.getText().toString();
                     // The new password needs at least 6 characters and must match the
                     // confirmation. For example, "abc12" fails the length check before the match
                     // is tested.
                     if (newPassword.length() < 6) {
                        hint.setText((CharSequence) "新密码至少需要 6 个字符。");
                     } else if (!AppUtils.areEqual(newPassword, confirmPassword)) {
                        hint.setText((CharSequence) "两次输入的密码不一致。");
                     } else {
                        // The button is disabled only after every local check has passed, so a
                        // rejected input leaves it usable.
                        button.setEnabled(false);
                        AuthCallbackAdapter api = form.api;
                        JSONObject request = new JSONObject();
                        // JSONObject.put can throw JSONException, which leaves call unchecked
                        // through sneakyThrow.
                        request.put("phone", phone);
                        request.put("phone_code", code);
                        request.put("password", newPassword);
                        request.put("password_confirm", confirmPassword);
                        LoginFormCallback callback = new LoginFormCallback(form, 1);
                        api.callWith("reset_complete", request, callback);
                     }
                  } else {
                     button.setEnabled(false);
                     AuthRequestAdapter controller = form.controller;
                     LoginFormCallback callback = new LoginFormCallback(form, 2);
                     // Outside reset mode, the phone and code are passed to the controller's
                     // loginWithPhoneCode rather than posted here.
                     controller.loginWithPhoneCode(phone, code, callback);
                  }
               }
            }
         }

         // Every mode returns UnitValue.INSTANCE; request outcomes are delivered only through the
         // callbacks.
         return UnitValue.INSTANCE;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions (such as JSONException) without wrapping them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast is erased, so the original throwable escapes unchanged.
      throw (T) thrown;
   }
}
