/*
 * Runs a guest app inside the BlackBox engine and forces a stored per-package screen density onto
 * it. attachBaseContext configures the engine; in engine processes it also registers a crash
 * recorder and lifecycle hooks. The hooks read the DPI from AppDpiProfiles and push it into the
 * guest's Resources with applyDpi before the guest application and main activity are created. When
 * a guest activity resumes during a pending launch, afterFirstDraw waits until real content has
 * been drawn, and for surface-backed content until the surface shows a frame. It then confirms the
 * launch through the "start-notice" and "start-shown" files and shows a short overlay.
 */
package com.cyvevel.autodpi.appdpi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.app.configuration.AppLifecycleCallback
import top.niunaijun.blackbox.app.configuration.ClientConfiguration

class AppDpiApplication : Application() {
    /**
     * Assigned in attachBaseContext before any lifecycle hook below can read it.
     */
    internal lateinit var profiles: AppDpiProfiles
    private var enginePrepared = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Read once from the host context and captured by the resume hook, so the notice text
        // comes from the host's resources even when it is shown over a guest activity.
        val launchNotice = base.getString(R.string.app_dpi_launch_notice)
        profiles = AppDpiProfiles(File(base.noBackupFilesDir, "app-dpi"))
        val hostInfo =
            base.packageManager.getApplicationInfo(
                base.packageName,
                PackageManager.GET_META_DATA,
            )
        // With no metadata, guestPackage is null and the flag below is false, so
        // installedNativeLibraryDir returns null for every package.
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

                // Only the configured guest package, and only when the manifest value is exactly
                // "native:1", is pointed at the host's own native library directory.
                override fun installedNativeLibraryDir(packageName: String) =
                    if (nativeLibrariesInstalled && packageName == guestPackage) nativeDir else null
            },
        )
        // The host's main process stops here; the crash handler and guest hooks are only installed
        // in engine processes.
        if (!core.isBlackProcess) return
        // Records why a guest launch failed; a native-library error anywhere in the first 12 causes counts as "native".
        core.setExceptionHandler { _, throwable ->
            AppDpiEngine.readLaunch(base.noBackupFilesDir)?.let { request ->
                val native =
                    generateSequence(throwable) { it.cause }
                        .take(12)
                        .any { it is UnsatisfiedLinkError }
                // The failure record is written only while a launch request exists, as the request
                // id on the first line and "native" or "crash" on the second; runCatching keeps a
                // write error from throwing out of the exception handler.
                runCatching {
                    File(base.noBackupFilesDir, "start-failed").writeText(
                        "${request.id}\n${if (native) "native" else "crash"}",
                    )
                }
            }
        }
        core.addAppLifecycleCallback(
            object : AppLifecycleCallback() {
                // Set once per process by beforeCreateApplication and reused by the later hooks;
                // null means the package has no profile and density is left untouched everywhere.
                private var configuredDpi: Int? = null

                override fun beforeMainActivityOnCreate(activity: Activity) {
                    // Applied to the activity's own Resources object, which the application-level
                    // update does not cover.
                    configuredDpi?.let { applyDpi(activity.resources, it) }
                }

                override fun beforeCreateApplication(
                    packageName: String,
                    processName: String,
                    context: Context,
                    userId: Int,
                ) {
                    val dpi = profiles.read(packageName)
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
                        // The same object is registered for both activity lifecycle and
                        // configuration callbacks on the guest application, carrying the chosen
                        // DPI.
                        val callbacks = GuestActivityResources(application, dpi)
                        application.registerActivityLifecycleCallbacks(callbacks)
                        application.registerComponentCallbacks(callbacks)
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    // The marker's first line must equal the request id, and deleting it makes
                    // confirmation one-shot: a later resume finds it missing or mismatched and
                    // shows nothing.
                    val marker = File(base.noBackupFilesDir, "start-notice")
                    val request = AppDpiEngine.readLaunch(base.noBackupFilesDir) ?: return
                    val id = request.id
                    // isStillActive compares the deadline against SystemClock.elapsedRealtime, so
                    // startedAt is on that clock; with startedAt 100000, draw checks give up after
                    // 130000.
                    activity.afterFirstDraw(request.startedAt + 30_000L) {
                        // The && short-circuits, so the marker is deleted only when its id matches
                        // this request.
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
        // Engine processes create the core here; the main process creates it on demand through
        // prepareEngine.
        if (!BlackBoxCore.get().isMainProcess) BlackBoxCore.get().doCreate()
    }

    /**
     * If the thread was interrupted during doCreate, enginePrepared stays false, so a later call
     * runs doCreate again.
     */
    internal fun prepareEngine() =
        synchronized(this) {
            if (!enginePrepared) {
                BlackBoxCore.get().doCreate()
                enginePrepared = !Thread.currentThread().isInterrupted
            }
        }

    private companion object {
        private const val META_GUEST = "com.cyvevel.autodpi.guest"
        private const val META_INSTALLED_LIBRARIES = "com.cyvevel.autodpi.guest.installed_libraries"
    }
}

/**
 * Calls onDrawn at most once, after the activity has drawn a frame with focused, visible,
 * non-empty content; if the deadline passes or the activity finishes first, it is never called.
 */
internal fun Activity.afterFirstDraw(deadline: Long, onDrawn: () -> Unit) {
    val activity = this
    val decor = activity.window.decorView
    // Posted so the checks run after the current resume dispatch instead of inside it.
    decor.post {
        if (!decor.isAttachedToWindow || activity.isFinishing || activity.isDestroyed) return@post
        val listener = object : ViewTreeObserver.OnDrawListener {
            private var posted = false
            // If focus arrives after the last draw, nothing would redraw on its own, so an
            // invalidate forces onDraw to run again now that focus is held.
            val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
                if (hasFocus && !posted) decor.invalidate()
            }

            override fun onDraw() {
                // Each rejected draw just returns and leaves the listener installed for the next
                // frame.
                if (posted || !isStillActive(deadline, decor, activity) ||
                    decor.windowVisibility != View.VISIBLE || !decor.hasWindowFocus()
                ) return
                val content = activity.findViewById<View>(android.R.id.content)
                // Content that has no size yet, is hidden, or is an empty container does not count
                // as drawn.
                if (content == null || content.width == 0 || content.height == 0 ||
                    content.visibility != View.VISIBLE ||
                    (content is ViewGroup && content.childCount == 0)
                ) return
                // Set before any asynchronous step so further draws cannot schedule a second
                // notification.
                posted = true
                val notifyDrawn = Runnable {
                    val observer = decor.viewTreeObserver
                    // A ViewTreeObserver that is no longer alive throws on modification, so
                    // removal is skipped in that case.
                    if (observer.isAlive) {
                        observer.removeOnDrawListener(this)
                        observer.removeOnWindowFocusChangeListener(focusListener)
                    }
                    if (!isStillActive(deadline, decor, activity)) return@Runnable
                    // Infix and binds tighter than !=, so this tests the FLAG_SECURE bit; secure
                    // windows skip surface probing and call onDrawn directly.
                    val secure = activity.window.attributes.flags and
                        WindowManager.LayoutParams.FLAG_SECURE != 0
                    val surface = if (secure) null
                    else content.launchSurface(content.width / 2, content.height / 2)
                    if (surface == null) onDrawn() else
                        firstSurfaceFrame(surface, { isStillActive(deadline, decor, activity) }, onDrawn)
                }
                // On API 29 and later with hardware acceleration, the frame-commit callback waits
                // until a frame has actually been committed, and postInvalidateOnAnimation makes
                // sure one is produced.
                if (Build.VERSION.SDK_INT >= 29 && decor.isHardwareAccelerated) {
                    val observer = decor.viewTreeObserver
                    observer.registerFrameCommitCallback { decor.post(notifyDrawn) }
                    decor.postInvalidateOnAnimation()
                } else {
                    decor.post(notifyDrawn)
                }
            }
        }
        decor.viewTreeObserver.addOnDrawListener(listener)
        decor.viewTreeObserver.addOnWindowFocusChangeListener(listener.focusListener)
        decor.invalidate()
    }
}

/**
 * True while the deadline has not passed and the activity is attached and neither finishing nor
 * destroyed.
 */
private fun isStillActive(deadline: Long, decor: View, activity: Activity): Boolean =
    SystemClock.elapsedRealtime() <= deadline && decor.isAttachedToWindow &&
        !activity.isFinishing && !activity.isDestroyed

/**
 * Depth-first search that returns the first shown SurfaceView meeting the minimum size; a smaller
 * or hidden view prunes its whole subtree.
 */
private fun View.launchSurface(minWidth: Int, minHeight: Int): SurfaceView? {
    if (!isShown || width < minWidth || height < minHeight) return null
    if (this is SurfaceView) return this
    if (this is ViewGroup) {
        repeat(childCount) { i ->
            getChildAt(i).launchSurface(minWidth, minHeight)?.let { return it }
        }
    }
    return null
}

// Polls the surface with a 1x1 PixelCopy until it has produced a frame, then calls onDrawn.
private fun firstSurfaceFrame(surface: SurfaceView, active: () -> Boolean, onDrawn: () -> Unit) {
    // A surface without a handler is detached, and polling stops without calling onDrawn.
    val handler = surface.handler ?: return
    object : Runnable {
        override fun run() {
            if (!active()) return
            // A surface that went away is treated as drawn, so the caller is not left waiting.
            if (!surface.isAttachedToWindow || !surface.isShown) {
                onDrawn()
                return
            }
            if (!surface.holder.surface.isValid) {
                handler.postDelayed(this, 250)
                return
            }
            // The one-pixel bitmap is recycled on both the callback path and the exception path.
            val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            try {
                PixelCopy.request(surface, bitmap, { result ->
                    bitmap.recycle()
                    if (!active()) return@request
                    // ERROR_SOURCE_INVALID while the surface is still valid also counts as drawn;
                    // every other result retries every 250 ms until active() turns false.
                    if (result == PixelCopy.SUCCESS ||
                        (result == PixelCopy.ERROR_SOURCE_INVALID && surface.holder.surface.isValid)
                    ) onDrawn() else handler.postDelayed(this, 250)
                }, handler)
            } catch (e: IllegalArgumentException) {
                bitmap.recycle()
                handler.postDelayed(this, 250)
            }
        }
    }.run()
}

/**
 * Rewrites densityDpi and the dp screen sizes so the physical pixel size stays the same, and
 * refreshes DisplayMetrics to match.
 */
internal fun applyDpi(resources: Resources, targetDpi: Int) {
    // The shared system Resources are never modified.
    if (resources === Resources.getSystem()) return
    val configuration = resources.configuration
    val currentDpi = configuration.densityDpi.takeIf { it > 0 } ?: resources.displayMetrics.densityDpi
    // Skipped when both the configuration and the metrics already report the target.
    if (currentDpi <= 0 || (currentDpi == targetDpi && resources.displayMetrics.densityDpi == targetDpi)) return

    val updated = Configuration(configuration).apply {
        densityDpi = targetDpi
        // Going from 420 to 560 DPI, a width of 411 dp becomes (411*420+280)/560 = 308 dp, which
        // is still about 1078 px.
        screenWidthDp = dpAtTarget(currentDpi, targetDpi, screenWidthDp)
        screenHeightDp = dpAtTarget(currentDpi, targetDpi, screenHeightDp)
        smallestScreenWidthDp = dpAtTarget(currentDpi, targetDpi, smallestScreenWidthDp)
    }
    val metrics = DisplayMetrics().apply {
        setTo(resources.displayMetrics)
        densityDpi = targetDpi
        // Density is DPI over 160, so 560 DPI gives 3.5.
        density = targetDpi / DisplayMetrics.DENSITY_MEDIUM.toFloat()
        // Scaled density keeps the user's font scale on top of the new density.
        scaledDensity = density * updated.fontScale
    }
    @Suppress("DEPRECATION")
    resources.updateConfiguration(updated, metrics)
}

/**
 * Rounds to the nearest dp and keeps the result at least 1; zero or negative values, which mean
 * undefined, pass through unchanged.
 */
private fun dpAtTarget(currentDpi: Int, targetDpi: Int, dp: Int): Int =
    if (dp <= 0) dp else ((dp.toLong() * currentDpi + targetDpi / 2) / targetDpi).toInt().coerceAtLeast(1)

internal fun Activity.showLaunchNotice(message: String) {
    val activity = this
    if (activity.isFinishing || activity.isDestroyed) return
    // Shows nothing when the decor view is not a FrameLayout.
    val root = activity.window.decorView as? FrameLayout ?: return
    // System metrics are used so the overlay is sized by the real display, not by the guest's
    // overridden density.
    val displayMetrics = Resources.getSystem().displayMetrics
    // Uses 76% of the larger of screen width and decor width; 1080 px gives 820 px.
    val overlayWidth = (displayMetrics.widthPixels.coerceAtLeast(root.width) * 0.76f).toInt()
    val density = displayMetrics.density
    val textView = TextView(activity).apply {
        text = message
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val horizontal = (12f * density).toInt()
        val vertical = (6f * density).toInt()
        setPadding(horizontal, vertical, horizontal, vertical)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * density)
        val maxTextWidth = overlayWidth - paddingLeft - paddingRight
        // If the widest line is too wide, the text size is scaled by the ratio; a 1000 px line in
        // a 796 px space shrinks the text to 79.6% of its size.
        val measuredTextWidth = text.split('\n').maxOf { paint.measureText(it) }
        if (measuredTextWidth > maxTextWidth) {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                textSize * maxTextWidth / measuredTextWidth,
            )
        }
        setLineSpacing(2f * density, 1f)
        isClickable = false
        isFocusable = false
        background = GradientDrawable().apply {
            setColor(0xEF161B24.toInt())
            cornerRadius = 15f * density
        }
        elevation = 12f * density
    }
    val params = FrameLayout.LayoutParams(
        overlayWidth,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP or Gravity.CENTER_HORIZONTAL,
    ).apply { topMargin = (displayMetrics.heightPixels.coerceAtLeast(root.height) * 0.16f).toInt() }
    root.addView(textView, params)
    // The notice is removed again after 2.2 seconds.
    root.postDelayed({ root.removeView(textView) }, 2_200)
}
