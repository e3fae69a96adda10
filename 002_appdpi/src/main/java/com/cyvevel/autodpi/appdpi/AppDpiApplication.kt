package com.cyvevel.autodpi.appdpi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.io.File
import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.app.configuration.AppLifecycleCallback
import top.niunaijun.blackbox.app.configuration.ClientConfiguration

class AppDpiApplication : Application() {
    internal lateinit var profiles: AppDpiProfiles
    private var enginePrepared = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        val launchNotice = base.getString(R.string.app_dpi_launch_notice)
        profiles = AppDpiProfiles(File(base.noBackupFilesDir, "app-dpi"))
        val hostInfo =
            base.packageManager.getApplicationInfo(
                base.packageName,
                PackageManager.GET_META_DATA,
            )
        val guestPackage = hostInfo.metaData?.getString(META_GUEST)
        val nativeDir = hostInfo.nativeLibraryDir
        val nativeLibrariesInstalled =
            hostInfo.metaData?.getString(META_INSTALLED_LIBRARIES) == "native:1"
        val core = BlackBoxCore.get()
        core.doAttachBaseContext(
            base,
            object : ClientConfiguration() {
                override fun getHostPackageName() = base.packageName

                override fun isEnableLauncherActivity() = false

                override fun isEnableDaemonService() = false

                override fun isEnableLogCapture() = false

                override fun useHostOpPackage() = true

                override fun useLegacyTestBase() = true

                // Reuses the host's native library directory only for the configured guest
                // package, and only when the metadata flag is exactly "native:1"; otherwise null.
                override fun installedNativeLibraryDir(packageName: String) =
                    if (nativeLibrariesInstalled && packageName == guestPackage) nativeDir else null
            },
        )
        // The host process stops here; the crash handler and guest lifecycle hooks are installed
        // only in the guest process.
        if (!core.isBlackProcess) return
        // Records why a guest launch failed; a native-library error anywhere in the first 12 causes counts as "native".
        core.setExceptionHandler { _, throwable ->
            AppDpiEngine.readLaunch(base.noBackupFilesDir)?.let { request ->
                val native =
                    generateSequence(throwable) { it.cause }
                        .take(12)
                        .any { it is UnsatisfiedLinkError }
                runCatching {
                    // Written as "<launch id>\n<native|crash>"; a failed write is ignored so the
                    // handler itself cannot throw.
                    File(base.noBackupFilesDir, "start-failed").writeText(
                        "${request.id}\n${if (native) "native" else "crash"}",
                    )
                }
            }
        }
        core.addAppLifecycleCallback(
            object : AppLifecycleCallback() {
                private var configuredDpi: Int? = null

                override fun beforeMainActivityOnCreate(activity: Activity) {
                    // Activity resources are separate from the application's, so the density is
                    // applied again here.
                    configuredDpi?.let { applyDpi(activity.resources, it) }
                }

                override fun beforeCreateApplication(
                    packageName: String,
                    processName: String,
                    context: Context,
                    userId: Int,
                ) {
                    val dpi = profiles.read(packageName)
                    // Kept for the later hooks; null means no stored profile, so no density is
                    // applied anywhere.
                    configuredDpi = dpi
                    dpi?.let { value -> applyDpi(context.resources, value) }
                }

                override fun beforeApplicationOnCreate(
                    packageName: String,
                    processName: String,
                    application: Application,
                    userId: Int,
                ) {
                    configuredDpi?.let { dpi ->
                        applyDpi(application.resources, dpi)
                        val callbacks = GuestActivityResources(application, dpi)
                        // The same object receives both activity and configuration callbacks.
                        application.registerActivityLifecycleCallbacks(callbacks)
                        application.registerComponentCallbacks(callbacks)
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    val marker = File(base.noBackupFilesDir, "start-notice")
                    val request = AppDpiEngine.readLaunch(base.noBackupFilesDir) ?: return
                    val id = request.id
                    // The deadline is 30 seconds after the launch started.
                    activity.afterFirstDraw(request.startedAt + 30_000L) {
                        // The notice is confirmed only if the marker's first line matches this
                        // launch and the marker is deleted, so it shows at most once per launch; a
                        // missing or unreadable marker counts as false.
                        val confirmed = runCatching { marker.readLines().firstOrNull() == id && marker.delete() }
                            .getOrDefault(false)
                        if (confirmed) {
                            runCatching { File(base.noBackupFilesDir, "start-shown").writeText(id) }
                            Log.i(
                                "AutoDpiLaunch",
                                "Displayed ${activity.localClassName} at ${activity.resources.configuration.densityDpi} DPI",
                            )
                            activity.showLaunchNotice(launchNotice)
                        }
                    }
                }
            },
        )
    }

    override fun onCreate() {
        super.onCreate()
        // The main process defers doCreate to prepareEngine; other processes create the engine
        // immediately.
        if (!BlackBoxCore.get().isMainProcess) BlackBoxCore.get().doCreate()
    }

    internal fun prepareEngine() =
        synchronized(this) {
            if (!enginePrepared) {
                BlackBoxCore.get().doCreate()
                // Left false when the thread was interrupted, so a later call runs doCreate again.
                enginePrepared = !Thread.currentThread().isInterrupted
            }
        }

    private companion object {
        private const val META_GUEST = "com.cyvevel.autodpi.guest"
        private const val META_INSTALLED_LIBRARIES = "com.cyvevel.autodpi.guest.installed_libraries"
    }
}
