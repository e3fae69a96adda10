package androidx.profileinstaller;

import android.content.Context;

/**
 * The startup initializer type SessionStore's startup role looks for among the manifest's
 * androidx.startup entries (androidx is not served here): create runs it for the application.
 */
public interface ProfileInstallerInitializer {
    Object create(Context context);
}
