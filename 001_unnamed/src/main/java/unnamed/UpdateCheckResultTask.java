package unnamed;

import android.content.Intent;

import com.cyvevel.oww.update.AppUpdateActivity;

/**
 * Runs on the main thread with the answer of a successful check: a newer release opens the update
 * page, unless it is optional, was put off with "later" and the check was not forced.
 */
public final class UpdateCheckResultTask implements Runnable {
    public final UpdateChecker checker;
    public final boolean force;
    public final UpdateMetadata release;
    public final String installedVersion;
    public final String json;

    public UpdateCheckResultTask(UpdateChecker checker, boolean force, UpdateMetadata release, String installedVersion, String json) {
        this.checker = checker;
        this.force = force;
        this.release = release;
        this.installedVersion = installedVersion;
        this.json = json;
    }

    @Override
    public final void run() {
        UpdateChecker checker = this.checker;
        boolean forced = this.force || checker.rerunPending;
        checker.running = false;
        checker.rerunPending = false;
        if (!checker.active || checker.context.isDestroyed() || this.release == null || !this.release.isUpdateAvailable(this.installedVersion)) {
            return;
        }
        boolean mandatory = this.release.isForced(this.installedVersion);
        String deferred = checker.context.getSharedPreferences("official_app_update", 0).getString("deferred", "");
        if (!mandatory && !forced && this.release.version.equals(deferred)) {
            return;
        }
        checker.context.startActivity(new Intent(checker.context, AppUpdateActivity.class).putExtra("metadata", this.json).putExtra("force", mandatory));
    }
}
