/*
 * Closes the account-link activity and hands its outcome back to the caller through the activity
 * result. call() cancels in every mode. transform(Object) inspects a Result: success returns
 * RESULT_OK; a failure with no current session cancels with a link_unavailable extra; a failure
 * with a live session keeps the screen open, restores the approve button and shows the error.
 */
package unnamed;

import android.content.Intent;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AccountLinkActivity;


public final class AccountLinkResultTask implements ResultReceiver, Transformer {
    /**
     * Not read by transform(), and both branches of call() do the same thing, so the value does
     * not change the outcome.
     */
    public final int mode;
    public final AccountLinkActivity activity;

    public AccountLinkResultTask(AccountLinkActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object call() {
        switch (this.mode) {
            case 0:
                AccountLinkActivity accountLinkActivity = this.activity;
                // Result code 0 is Activity.RESULT_CANCELED, and finish() then returns control to
                // the caller.
                accountLinkActivity.setResult(0);
                accountLinkActivity.finish();
                return UnitValue.INSTANCE;
            default:
                AccountLinkActivity accountLinkActivity2 = this.activity;
                accountLinkActivity2.setResult(0);
                accountLinkActivity2.finish();
                return UnitValue.INSTANCE;
        }
    }

    @Override
    public Object transform(Object result) {
        // A Failure in value marks the attempt as failed; any other value counts as success.
        boolean failed = ((Result) result).value instanceof Failure;
        AccountLinkActivity accountLinkActivity = this.activity;
        if (!failed) {
            // -1 is Activity.RESULT_OK.
            accountLinkActivity.setResult(-1);
            accountLinkActivity.finish();
            return UnitValue.INSTANCE;
        }
        // Each required field is checked before use; if it is unset, the helper or the throw that
        // follows ends the method.
        SessionManager repository = accountLinkActivity.repository;
        if (repository == null) {
            AppUtils.throwUninitialized("repository");
            throw null;
        }
        // With no current session there is nothing to retry, so the caller gets a cancel carrying
        // link_unavailable=true.
        if (repository.store.current() == null) {
            accountLinkActivity.setResult(0, new Intent().putExtra("link_unavailable", true));
            accountLinkActivity.finish();
        } else {
            TextView textView = accountLinkActivity.approveButton;
            if (textView == null) {
                AppUtils.throwUninitialized("approveButton");
                throw null;
            }
            // The approve button is re-enabled at full opacity and gets back its one-click login
            // label.
            textView.setEnabled(true);
            TextView textView2 = accountLinkActivity.approveButton;
            if (textView2 == null) {
                AppUtils.throwUninitialized("approveButton");
                throw null;
            }
            textView2.setAlpha(1.0f);
            TextView textView3 = accountLinkActivity.approveButton;
            if (textView3 == null) {
                AppUtils.throwUninitialized("approveButton");
                throw null;
            }
            textView3.setText("一键登录");
            TextView textView4 = accountLinkActivity.statusView;
            if (textView4 == null) {
                AppUtils.throwUninitialized("statusView");
                throw null;
            }
            // The status text is the failure's message trimmed of surrounding whitespace. A
            // missing error, a null message or a blank result falls back to a default that asks
            // the user to return to the target app and retry. For example, "  timed out " shows as
            // "timed out".
            Throwable error = Result.exceptionOrNull(((Result) result).value);
            String message;
            String text;
            if (error != null && (message = error.getMessage()) != null) {
                text = StringUtils.trim(message).toString();
            } else {
                text = null;
            }
            if (text == null) {
                text = "";
            }
            textView4.setText(StringUtils.isBlank(text) ? "授权失败，请返回目标应用重新尝试。" : text);
            TextView textView5 = accountLinkActivity.statusView;
            if (textView5 != null) {
                textView5.setVisibility(0);
                return UnitValue.INSTANCE;
            }
            AppUtils.throwUninitialized("statusView");
            throw null;
        }
        return UnitValue.INSTANCE;
    }
}
