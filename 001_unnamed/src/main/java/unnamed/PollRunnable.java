/*
 * Runs one step of a polling loop that asks for availability while the view's window is visible
 * and focused. If polling is off, or the window is hidden or unfocused, it reschedules itself
 * after 15 seconds. If a request is already in flight it returns. Otherwise it marks a request as
 * in flight and calls the requester with an empty payload. SmsAvailabilityCheck receives the
 * shared flags, counter, handler and callback to handle the reply.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

public final class PollRunnable implements Runnable {
    public final MutableFlag enabledFlag;
    public final View view;
    public final MutableFlag inProgress;
    public final Counter counter;
    public final AuthCallback requester;
    public final Handler handler;
    public final PatternHolder state;
    public final MutableFlag doneFlag;
    public final Transformer callback;

    public PollRunnable(MutableFlag enabledFlag, View view, MutableFlag inProgress, Counter counter, AuthCallback requester, Handler handler, PatternHolder state, MutableFlag doneFlag, Transformer callback) {
        this.enabledFlag = enabledFlag;
        this.view = view;
        this.inProgress = inProgress;
        this.counter = counter;
        this.requester = requester;
        this.handler = handler;
        this.state = state;
        this.doneFlag = doneFlag;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean isEnabled = this.enabledFlag.active;
        View view = this.view;
        MutableFlag inProgress = this.inProgress;
        Counter counter = this.counter;
        AuthCallback requester = this.requester;
        MutableFlag doneFlag = this.doneFlag;
        Transformer callback = this.callback;
        Handler handler = this.handler;
        PatternHolder pattern = this.state;

        boolean reschedule = true;

        // Only query while the window is visible and focused; otherwise try again later
        if (isEnabled && view.getWindowVisibility() == 0 && view.hasWindowFocus()) {
            reschedule = false;
        }

        if (reschedule) {
            // 15000L is the retry delay in milliseconds, 15 seconds, used whenever the query
            // conditions fail.
            AppUtils.schedule(handler, pattern, this.enabledFlag, 15000L);
            return;
        }

        // With a request in flight this run ends without rescheduling, so this path never has two
        // requests outstanding at once.
        if (inProgress.active) {
            return;
        }

        inProgress.active = true;
        // The counter value is read before the request, so the check receives the count as it
        // stood when the request started.
        int currentTime = counter.value;
        JSONObject json = new JSONObject();

        SmsAvailabilityCheck task = new SmsAvailabilityCheck(this.enabledFlag, currentTime, counter, inProgress, doneFlag, callback, handler, pattern);
        requester.callWith("availability", json, task);
    }
}
