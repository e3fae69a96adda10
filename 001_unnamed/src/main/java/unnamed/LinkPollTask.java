/*
 * Transformer whose kind picks one of four result handlers, each returning UnitValue.INSTANCE.
 * Kind 0 finishes AccountLinkActivity with RESULT_OK (-1) on success. On failure it either
 * finishes with a link_unavailable extra when no session is stored, or re-enables the approve
 * button and shows the error. Kind 1 clears AutomationService.requestRunning and, unless the
 * service is destroyed, records the last error. Kind 2 writes a JSON summary or an error message
 * into a TextView. Any other kind shows or hides a PhoneBindingView.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvevel.autodpi.AutomationService;
import com.cyvevel.autodpi.auth.AccountLinkActivity;

import java.util.Set;

import org.json.JSONObject;

public final class LinkPollTask implements Transformer {
   public final int kind;
   public final Object target;

   public LinkPollTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object transform(Object obj) {
      Object rawResult;
      switch (this.kind) {
         case 0: {
            AccountLinkActivity activity = (AccountLinkActivity)this.target;
            Result res = (Result)obj;
            rawResult = res.value;
            Set set = AccountLinkActivity.registeredSet;
            // Result.value holds either the success value or a Failure.
            if (!(rawResult instanceof Failure)) {
               activity.setResult(-1);
               activity.finish();
            } else {
               SessionManager auth = activity.repository;
               if (auth == null) {
                  AppUtils.throwUninitialized("repository");
                  throw null;
               }

               // With no stored session the activity finishes with result 0 and the extra set, so
               // the caller learns that linking cannot go on.
               if (auth.store.loadSession() == null) {
                  activity.setResult(0, new Intent().putExtra("link_unavailable", true));
                  activity.finish();
               } else {
                  TextView button = activity.approveButton;
                  if (button == null) {
                     AppUtils.throwUninitialized("approveButton");
                     throw null;
                  }

                  // Restores the enabled state, full alpha and label so the user can retry.
                  button.setEnabled(true);
                  View approveButton = activity.approveButton;
                  if (approveButton == null) {
                     AppUtils.throwUninitialized("approveButton");
                     throw null;
                  }

                  approveButton.setAlpha(1.0F);
                  button = activity.approveButton;
                  if (button == null) {
                     AppUtils.throwUninitialized("approveButton");
                     throw null;
                  }

                  button.setText("一键登录");
                  TextView status = activity.statusView;
                  if (status == null) {
                     AppUtils.throwUninitialized("statusView");
                     throw null;
                  }

                  // The message is trimmed, and a null or blank message falls back to a fixed
                  // prompt: "  timeout " becomes "timeout", while "   " shows the prompt.
                  Throwable throwable = Result.exceptionOrNull(res.value);
                  String str;
                  if (throwable != null) {
                     String raw = throwable.getMessage();
                     if (raw != null) {
                        str = StringUtils.trim(raw).toString();
                     } else {
                        str = null;
                     }
                  } else {
                     str = null;
                  }

                  if (str == null) {
                     str = "";
                  }

                  String message;
                  if (StringUtils.isBlank(str)) {
                     message = "授权失败，请返回目标应用重新尝试。";
                  } else {
                     message = str;
                  }

                  status.setText(message);
                  View statusView = activity.statusView;
                  if (statusView == null) {
                     AppUtils.throwUninitialized("statusView");
                     throw null;
                  }

                  statusView.setVisibility(View.VISIBLE);
               }
            }

            return UnitValue.INSTANCE;
         }
         case 1: {
            AutomationService service = (AutomationService)this.target;
            Result res = (Result)obj;
            rawResult = res.value;
            // requestRunning is cleared before the destroyed check, so it resets even after the
            // service has been destroyed.
            service.requestRunning = false;
            if (!service.destroyed) {
               if (rawResult instanceof Failure) {
                  SettingsStore settings = service.settings;
                  if (settings == null) {
                     AppUtils.throwUninitialized("settings");
                     throw null;
                  }

                  Throwable throwable = Result.exceptionOrNull(res.value);
                  String message;
                  if (throwable != null) {
                     message = throwable.getMessage();
                  } else {
                     message = null;
                  }

                  if (message == null) {
                     message = "";
                  }

                  // A failure stores its raw message, or "" when the message is null. Success
                  // stores "", which clears any earlier error.
                  settings.setLastError(message);
               } else {
                  SettingsStore settings = service.settings;
                  if (settings == null) {
                     AppUtils.throwUninitialized("settings");
                     throw null;
                  }

                  settings.setLastError("");
               }
            }

            return UnitValue.INSTANCE;
         }
         case 2: {
            TextView textView = (TextView)this.target;
            rawResult = ((Result)obj).value;
            if (!(rawResult instanceof Failure)) {
               JSONObject json = (JSONObject)rawResult;
               AppUtils.showSummary(textView, json);
            }

            // exceptionOrNull is null on success, so only one of the two branches writes text.
            Throwable throwable = Result.exceptionOrNull(rawResult);
            if (throwable != null) {
               String message = throwable.getMessage();
               textView.setText(message == null ? "无法读取邮箱状态" : message);
            }

            return UnitValue.INSTANCE;
         }
         default: {
            PhoneBindingView bindingView = (PhoneBindingView)this.target;
            boolean enabled = (Boolean)obj;
            // Disabling hides the view with GONE and unchecks the box so that no stale binding
            // choice remains, and phoneInput follows the same flag.
            bindingView.bindingEnabled = enabled;
            bindingView.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (!enabled) {
               bindingView.bindCheckBox.setChecked(false);
            }

            bindingView.phoneInput.setActive(enabled);
            return UnitValue.INSTANCE;
         }
      }
   }
}
