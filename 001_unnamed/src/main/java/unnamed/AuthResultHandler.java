/*
 * Applies the Result of an asynchronous auth call to the UI, in one of two modes fixed by the
 * constructor used. The mode in kind decides how the three untyped slots first, second and third
 * are cast inside transform, so each constructor sets both the mode and the slot types. Mode 0
 * resets an input form, then either closes the activity or shows the error. Mode 1 reports a sent
 * code and posts a resend countdown to a Handler, or re-enables the send button on failure.
 */
package unnamed;

import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AuthActivity;

import org.json.JSONObject;

public final class AuthResultHandler implements Transformer {
    public final int kind;
    public final TextView statusView;

    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Mode 1: the slots hold the Handler that receives the countdown task, the SessionStore, and
     * the PatternHolder whose value must already be the send Button when a failure arrives.
     */
    public AuthResultHandler(TextView statusView, Handler handler, SessionStore dialog, PatternHolder holder) {
        this.kind = 1;
        this.statusView = statusView;

        this.first = handler;
        this.second = dialog;
        this.third = holder;
    }

    /**
     * Mode 0: the status view is shared with mode 1, and the other slots hold the input, the form
     * layout and the activity.
     */
    public AuthResultHandler(EditText edit, LinearLayout layout, AuthActivity activity, TextView statusView) {
        this.kind = 0;

        this.first = edit;
        this.second = layout;
        this.third = activity;
        this.statusView = statusView;
    }

    @Override
    public final Object transform(Object input) {
        int kind = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        TextView status = this.statusView;
        switch (kind) {
            case 0: {
                EditText edit = (EditText) first;
                LinearLayout layout = (LinearLayout) second;
                AuthActivity activity = (AuthActivity) third;
                Result result = (Result) input;

                // The form is cleared and re-enabled on both outcomes, so the user can try again
                // after a failure.
                edit.getText().clear();
                layout.setEnabled(true);
                layout.setAlpha(1.0F);
                Object value = result.value;
                if (!(value instanceof Failure)) {
                    activity.finish();
                }

                Throwable exception = Result.exceptionOrNull(value);
                if (exception != null) {
                    String message = AuthActivity.messageOf(exception);
                    int color = AuthActivity.colorError;
                    status.setText(message);
                    status.setTextColor(color);
                }

                return unit;
            }
            default: {
                Handler handler = (Handler) first;
                SessionStore dialog = (SessionStore) second;
                PatternHolder holder = (PatternHolder) third;
                Object value = ((Result) input).value;
                if (!(value instanceof Failure)) {
                    JSONObject response = (JSONObject) value;

                    status.setText((CharSequence) "验证码已发送，请查收邮箱。");
                    Counter state = new Counter();
                    // A reply without retry_after yields 120, and a value of 500 is passed to
                    // coerceIn with bounds 1 and 300 before it seeds the counter.
                    int retryAfter = response.optInt("retry_after", 120);

                    retryAfter = AppUtils.coerceIn(retryAfter, 1, 300);

                    state.value = retryAfter;
                    handler.post(new DigestChunkTask(dialog, state, holder, handler));
                }

                Throwable error = Result.exceptionOrNull(value);
                if (error != null) {
                    Object send = holder.value;

                    if (send == null) {
                        AppUtils.throwUninitialized("send");
                        throw null;
                    }

                    ((Button) send).setEnabled(true);
                    String message = error.getMessage();
                    status.setText((CharSequence) (message == null ? "验证码发送失败" : message));
                }

                return unit;
            }
        }
    }
}
