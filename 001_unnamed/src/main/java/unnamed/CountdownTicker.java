/*
 * Updates a resend button once per second with the seconds left until a deadline, and re-enables
 * it when the time runs out.
 */
package unnamed;

import android.os.SystemClock;
import android.widget.TextView;

import com.cyvevel.autodpi.auth.AuthActivity;

public final class CountdownTicker implements Runnable {
    public final AuthActivity activity;
    public final long deadline;
    public final TextView button;

    public CountdownTicker(AuthActivity activity, long deadline, TextView button) {
        this.activity = activity;
        this.deadline = deadline;
        this.button = button;
    }

    @Override
    public final void run() {
        AuthActivity authActivity = this.activity;
        // Stops rescheduling once the activity leaves screen 3.
        if (authActivity.screen != 3) {
            return;
        }
        // Rounds partial seconds up: 1500 ms left gives (1500+999)/1000 = 2, and 1 ms gives 1; 0
        // or less re-enables the button.
        int seconds = (int) ((this.deadline - SystemClock.uptimeMillis() + 999L) / 1000L);
        TextView textView = this.button;
        if (seconds <= 0) {
            textView.setText("重新发送");
            textView.setEnabled(true);
            textView.setAlpha(1.0f);
            return;
        }
        textView.setText(seconds + " 秒");
        textView.setEnabled(false);
        textView.setAlpha(0.55f);
        // Reposts itself one second later, tagged with homeToken so it can be removed along with
        // other callbacks that carry that token.
        authActivity.handler.postAtTime(this, AuthActivity.homeToken, SystemClock.uptimeMillis() + 1000);
    }
}
