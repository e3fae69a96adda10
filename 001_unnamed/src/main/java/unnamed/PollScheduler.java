/*
 * Starts a background check on a single-thread executor only when the scheduler is enabled and in
 * the foreground and no check is running. Moving to the background forgets the last poll time and
 * the authorized flag, so the next return to the foreground checks again.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvevel.autodpi.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PollScheduler {
    public final MainActivity activity;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean enabled;
    public boolean running;
    public boolean foreground;
    public boolean authorized;
    public long lastPollTime;

    public PollScheduler(MainActivity activity) {
        this.activity = activity;
    }

    public final void startPolling(boolean quiet) {
        // A finishing or destroyed activity never starts a check.
        if (this.enabled && this.foreground && !this.running) {
            MainActivity mainActivity = this.activity;
            if (!mainActivity.isFinishing()) {
                if (!mainActivity.isDestroyed()) {
                    // Set before the task is queued, so a call arriving meanwhile won't start a
                    // second check.
                    this.running = true;
                    this.lastPollTime = SystemClock.elapsedRealtime();
                    UpdateCheckTask task = new UpdateCheckTask(this, quiet, 0);
                    this.executor.execute(task);
                    return;
                }
            }
        }
    }

    public final void setForeground(boolean state) {
        if (this.foreground && !state) {
            this.lastPollTime = 0;
            this.authorized = false;
        }
        this.foreground = state;
        // poll again when no poll happened yet or the last one is older than 30 minutes
        if (this.enabled && this.foreground && (this.lastPollTime == 0 || SystemClock.elapsedRealtime() - this.lastPollTime > 1800000)) {
            startPolling(false);
        }
    }
}
