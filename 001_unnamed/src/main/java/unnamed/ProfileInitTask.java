package unnamed;

import android.content.Context;

import androidx.profileinstaller.ProfileInstallerInitializer;

/** Runs one startup initializer for the application, posted on the next frame. */
public final class ProfileInitTask implements Runnable {
    public final ProfileInstallerInitializer initializer;
    public final Context context;

    public ProfileInitTask(ProfileInstallerInitializer initializer, Context context) {
        this.initializer = initializer;
        this.context = context;
    }

    @Override
    public void run() {
        initializer.create(context);
    }
}
