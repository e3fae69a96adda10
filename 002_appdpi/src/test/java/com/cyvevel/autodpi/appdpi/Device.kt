package com.cyvevel.autodpi.appdpi

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.HardwareRenderer
import android.os.FileObserver
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.widget.TextView
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowFileObserver
import org.robolectric.shadows.ShadowHardwareRenderer
import top.niunaijun.blackbox.proxy.ProxyActivity

// The device around the packed app: AUTO DPI with a test signer, its account activity's answer,
// the system starting the engine's proxy activity, and inotify's close-write events.

internal val app get() = RuntimeEnvironment.getApplication() as AppDpiApplication
internal val dir: File get() = app.noBackupFilesDir
internal const val GUEST = "com.example.guest"

/** Robolectric's FileObserver ignores CLOSE_WRITE; a finished write arrives here as MODIFY. */
@Implements(FileObserver::class)
class CloseWriteObserver : ShadowFileObserver() {
    @Implementation
    override fun __constructor__(path: String, mask: Int) = super.__constructor__(path, mask or FileObserver.MODIFY)

    @Implementation
    override fun __constructor__(files: List<File>, mask: Int) = super.__constructor__(files, mask or FileObserver.MODIFY)
}

internal fun openSigned(): ActivityController<PackedDpiActivity> {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.cyvevel.autodpi"
        signingInfo = SigningInfo(3, listOf(Signature("308201a2")), null, null)
    })
    return Robolectric.buildActivity(PackedDpiActivity::class.java).setup()
}

/** Robolectric renders no frames: each frame the window draws counts as committed at once. */
@Implements(HardwareRenderer::class)
class CommittingRenderer : ShadowHardwareRenderer() {
    companion object {
        @JvmStatic
        @Implementation
        fun nSetFrameCommitCallback(proxy: Long, callback: HardwareRenderer.FrameCommitCallback?) = callback?.onFrameCommit(true)
    }
}

/** Opens PackedDpiActivity with AUTO DPI installed under a test key; its account activity answers. */
internal fun open(result: Int, answer: Intent): ActivityController<PackedDpiActivity> {
    val start = openSigned()
    shadowOf(start.get()).callOnActivityResult(1, result, answer)
    return start
}

internal fun density(dpi: Int) = Intent().putExtra("com.cyvevel.autodpi.guest.density", dpi)

/** The system's part: opens the proxy activity the engine asked for and shows its window. */
internal fun startGuest(): ActivityController<ProxyActivity> {
    var intent: Intent? = null
    waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
    val guest = Robolectric.buildActivity(ProxyActivity::class.java, intent).setup().windowFocusChanged(true)
    // Robolectric's window manager never reports the window visible; it does so here.
    (guest.get().window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
    shadowOf(Looper.getMainLooper()).idle()
    return guest
}

internal fun waitFor(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

internal fun screen(activity: Activity): List<String> = texts(activity.window.decorView)

private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
