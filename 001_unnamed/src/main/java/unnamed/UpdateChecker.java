package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvevel.autodpi.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the update service for MainActivity, one check at a time on a background thread.
 * Checks run only for a signed-in user (enabled) while the page is resumed (active); an
 * automatic check runs at most every 30 minutes, a forced one at once.
 */
public final class UpdateChecker {
    public final MainActivity context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean enabled;
    public boolean active;
    public boolean running;
    // A forced request made while a check runs: its result is then treated as forced.
    public boolean rerunPending;
    public long lastCheck;

    public UpdateChecker(MainActivity context) {
        this.context = context;
    }

    public final void check(boolean force) {
        if (!this.enabled || !this.active || this.running || this.context.isFinishing() || this.context.isDestroyed()) {
            return;
        }
        if (!force && this.lastCheck != 0 && SystemClock.elapsedRealtime() - this.lastCheck < 1800000) {
            return;
        }
        this.running = true;
        this.lastCheck = SystemClock.elapsedRealtime();
        this.executor.execute(new UpdateCheckTask(this, force, 0));
    }

    public final void setLoggedIn(boolean loggedIn) {
        this.enabled = loggedIn;
        check(false);
    }
}
