package top.niunaijun.blackbox.app.configuration;

/** Stand-in (see BlackBoxCore): the host's settings for the virtual-app engine. */
public abstract class ClientConfiguration {
    public abstract String getHostPackageName();

    public boolean isEnableLauncherActivity() {
        return true;
    }

    public boolean isEnableDaemonService() {
        return true;
    }

    public boolean isEnableLogCapture() {
        return false;
    }

    public boolean useHostOpPackage() {
        return false;
    }

    public boolean useLegacyTestBase() {
        return false;
    }

    /** A directory holding the guest's native libraries already, or null to use the engine's own. */
    public String installedNativeLibraryDir(String packageName) {
        return null;
    }
}
