/*
 * Gets a display density from an account check in another package, asks for missing dangerous
 * permissions, then has AppDpiEngine prepare and launch the guest package named in manifest
 * metadata. Control moves through waitingFor, which holds the one outstanding request code, and
 * openAfterPermissionCheck, which runs after every result and on resume but acts only once
 * everything is settled. Each launch gets a UUID. A FileObserver receipt and two delayed timeouts
 * race to end it, and only callbacks whose id still equals launchId take effect. endAttempt tears
 * down the observer, handler callbacks, worker task and keep-screen-on flag.
 */
package com.cyvevel.autodpi.appdpi

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cyvevel.autodpi.AppDpiContract
import com.cyvevel.autodpi.WatchUi
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future

class PackedDpiActivity : Activity() {
    /**
     * One thread runs tasks in submission order, so a stop queued by recover or onDestroy runs
     * only after any prepare or launch already submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val engine by lazy { AppDpiEngine(application as AppDpiApplication) }
    private val ui by lazy { WatchUi(this) }
    private val label by lazy { applicationInfo.loadLabel(packageManager).toString() }
    private val metadata by lazy { packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData }
    private val target by lazy { metadata.getString("com.cyvevel.autodpi.guest").orEmpty() }
    private var task: Future<*>? = null
    private var observer: FileObserver? = null
    private var launchId: String? = null
    /**
     * Request code of the pending account, permission or settings request, or 0 when nothing is
     * pending.
     */
    private var waitingFor = 0
    /**
     * 0 means no verified density; any other value came from an account result in 120..640.
     */
    private var density = 0
    private var permissionsRequested = false
    private var continueWithoutPermissions = false
    private var resumed = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A restored nonzero waitingFor means a result is still due, so verification is not
        // started again and the result arrives through the normal callback.
        waitingFor = state?.getInt("waitingFor") ?: 0
        density = state?.getInt("density") ?: 0
        permissionsRequested = state?.getBoolean("permissionsRequested") == true
        continueWithoutPermissions = state?.getBoolean("continueWithoutPermissions") == true
        page(if (density == 0) "正在校验账号" else "正在检查应用权限", "返回", ::finish, true)
        if (waitingFor == 0 && density == 0) verifyAccount()
    }

    private fun verifyAccount() {
        // A fresh verification clears both flags, so the runtime permission prompt is offered
        // again.
        permissionsRequested = false
        continueWithoutPermissions = false
        // The account screen is started only when the value AppDpiContract.signer returns for that
        // package equals this fixed string; otherwise the download page is shown.
        if (AppDpiContract.signer(packageManager, "com.cyvevel.autodpi") !=
            "b4632fff23289fdfa2b4a644b4e9d8fc18f7b0a3ed49fae1353ea5690cc3961b"
        ) {
            page("请安装正式版 AUTO DPI", "获取 AUTO DPI", ::openDownload, false)
            return
        }
        try {
            // Set before starting the activity so that openAfterPermissionCheck stays blocked
            // until the result arrives.
            waitingFor = CHECK_ACCOUNT
            page("正在校验账号", "返回", ::finish, true)
            startActivityForResult(
                Intent().setClassName("com.cyvevel.autodpi", "com.cyvevel.autodpi.DpiAccountActivity"),
                CHECK_ACCOUNT
            )
        } catch (_: ActivityNotFoundException) {
            waitingFor = 0
            page("请安装正式版 AUTO DPI", "获取 AUTO DPI", ::openDownload, false)
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // After returning from settings, permissions are checked again whatever the result code.
        if (request == PERMISSION_SETTINGS) {
            waitingFor = 0
            openAfterPermissionCheck()
            return
        }
        if (request != CHECK_ACCOUNT) return
        waitingFor = 0
        val selectedDensity = data?.getIntExtra("com.cyvevel.autodpi.guest.density", 0) ?: 0
        // For example, 320 is accepted, while a missing extra (0) or 700 leads to the login page,
        // whose button runs verifyAccount again.
        if (result == RESULT_OK && selectedDensity in 120..640) {
            density = selectedDensity
            openAfterPermissionCheck()
        } else {
            page(
                data?.getStringExtra("account_error") ?: "请先登录 NORTHWIND 统一账号",
                "登录并打开",
                ::verifyAccount,
                false
            )
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // A launch starts only while the activity is in the foreground, so a restored or returning
        // activity picks up its pending launch here.
        resumed = true
        openAfterPermissionCheck()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    // Requested platform permissions of dangerous protection level that are not yet granted.
    private fun missingPermissions(): List<String> {
        // A null requestedPermissions array becomes an empty list.
        val requested = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        return requested.filter { permission ->
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return@filter false
            val info = try {
                packageManager.getPermissionInfo(permission, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                return@filter false
            }
            // Only permissions defined by the platform package with a dangerous base level count.
            // App-defined, normal and unknown permissions are skipped.
            info.packageName == "android" &&
                info.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE ==
                PermissionInfo.PROTECTION_DANGEROUS
        }
    }

    private fun openAfterPermissionCheck() {
        // Returns without acting while in the background, before a density exists, while a request
        // is pending, during an attempt, or while finishing.
        if (!resumed || density == 0 || waitingFor != 0 || launchId != null || isFinishing) return
        val denied = missingPermissions()
        if (denied.isEmpty() || continueWithoutPermissions) {
            launch()
            return
        }
        // Background location, background body sensors and notifications are left out of the
        // runtime prompt and left to the settings page.
        val runtimePermissions = denied.filterNot(SETTINGS_PERMISSIONS::contains)
        // The runtime prompt is offered once. After its result, remaining denials lead to the
        // settings page, and both pages can continue with limited permissions.
        if (!permissionsRequested && runtimePermissions.isNotEmpty()) {
            page(
                "打开前请确认此应用申请的权限",
                "授予权限",
                { requestAppPermissions(runtimePermissions) },
                false,
                ::openWithLimitedPermissions
            )
        } else {
            page(
                "部分权限尚未授予，可在系统设置中授权",
                "打开权限设置",
                ::openPermissionSettings,
                false,
                ::openWithLimitedPermissions
            )
        }
    }

    private fun requestAppPermissions(permissions: List<String>) {
        // Ignores repeat taps while another request is outstanding.
        if (waitingFor != 0) return
        waitingFor = REQUEST_PERMISSIONS
        try {
            requestPermissions(permissions.toTypedArray(), REQUEST_PERMISSIONS)
        } catch (_: ActivityNotFoundException) {
            waitingFor = 0
            // If the prompt cannot be shown, the flow continues as if it had been answered.
            permissionsRequested = true
            openAfterPermissionCheck()
        }
    }

    override fun onRequestPermissionsResult(request: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(request, permissions, grants)
        if (request != REQUEST_PERMISSIONS) return
        waitingFor = 0
        // Grant results are not read; missingPermissions queries the current state again.
        permissionsRequested = true
        openAfterPermissionCheck()
    }

    private fun openPermissionSettings() {
        if (waitingFor != 0) return
        waitingFor = PERMISSION_SETTINGS
        try {
            startActivityForResult(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)
                ),
                PERMISSION_SETTINGS
            )
        } catch (_: ActivityNotFoundException) {
            waitingFor = 0
            page(
                "请在手表设置的应用权限中授权。完成后返回重试。",
                "重试",
                ::openAfterPermissionCheck,
                false,
                ::openWithLimitedPermissions
            )
        }
    }

    private fun openWithLimitedPermissions() {
        // Stays set until verifyAccount clears it and is saved in the instance state.
        continueWithoutPermissions = true
        openAfterPermissionCheck()
    }

    private fun launch(fallback: Boolean = false) {
        // At most one attempt runs at a time; launchId stays set until endAttempt.
        if (launchId != null || isFinishing) return
        val id = UUID.randomUUID().toString()
        launchId = id
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val status = page(if (fallback) "正在重新打开应用" else "正在准备应用", "返回", ::finish, true)
        val directory = noBackupFilesDir
        // The guest writes a receipt file whose first line is the launch id.
        observer = object : FileObserver(directory.absolutePath, CLOSE_WRITE) {
            override fun onEvent(event: Int, file: String?) {
                // Only these two receipt names matter. A second line of "native" picks the
                // incompatible-runtime message and removes the retry.
                if (file != "start-shown" && file != "start-failed") return
                val receipt = runCatching { File(directory, file).readLines() }.getOrNull()
                // Receipts from earlier attempts carry a different id and are ignored.
                if (receipt?.firstOrNull() != id) return
                // FileObserver events arrive off the main thread, so the id check is repeated on
                // the main thread, where launchId changes.
                handler.post {
                    if (launchId != id || isFinishing || isDestroyed) return@post
                    if (file == "start-shown") {
                        endAttempt()
                        finish()
                    } else {
                        val backend = receipt?.getOrNull(1)
                        recover(
                            fallback,
                            backend == "native",
                            if (backend == "native") "此应用的运行库与当前手表不兼容"
                            else "应用启动时退出，请确认它支持这块手表"
                        )
                    }
                }
            }
        }.also(FileObserver::startWatching)
        // The prepare timeout cancels the worker task and clears density, so a retry goes through
        // account verification again.
        val ready = object : Runnable {
            override fun run() {
                if (launchId == id && !isFinishing) {
                    endAttempt(cancel = true)
                    density = 0
                    page("准备应用超时", "重试", ::verifyAccount, false)
                }
            }
        }
        val size = metadata.getString("com.cyvevel.autodpi.guest.bytes")
            ?.removePrefix("bytes:")
            ?.toLongOrNull()
            ?.coerceAtLeast(0L)
            ?: 0L
        // Larger packages get 400 ms of extra preparation time per MiB.
        val timeout = PREPARE_TIMEOUT_MS + size / (1024L * 1024L) * 400L
        handler.postDelayed(ready, timeout)
        // Copied so the worker reads a fixed value even if the main thread resets density.
        val selectedDensity = density
        task = worker.submit {
            val prepared = runCatching {
                val sha256 = metadata.getString("com.cyvevel.autodpi.guest.sha256").orEmpty()
                engine.prepare(target, sha256, selectedDensity)
                // Runs only if prepare did not throw. An exception from either call becomes the
                // failure handled below.
                engine.launch(target, id, fallback)
            }
            runOnUiThread {
                // Results from an ended or superseded attempt are dropped.
                if (isDestroyed || isFinishing || launchId != id) return@runOnUiThread
                // The worker has finished, so the prepare timeout is withdrawn. A receipt may
                // already have ended the attempt, in which case the check above returned first.
                handler.removeCallbacks(ready)
                prepared.onFailure { error ->
                    Log.w("AutoDpiLaunch", "Unable to start $target", error)
                    // StartFailed goes through recover, which may retry once in fallback mode.
                    // Other errors end the attempt and show their message.
                    if (error is AppDpiEngine.StartFailed) {
                        recover(fallback, false, "无法打开此应用")
                        return@runOnUiThread
                    }
                    endAttempt()
                    density = 0
                    page(error.message?.takeIf(String::isNotBlank) ?: "此应用暂时无法打开", "重试", ::verifyAccount, false)
                    return@runOnUiThread
                }
                status.text = "正在等待应用显示"
                // If no receipt ends the attempt within 18 s, the attempt is treated as failed.
                // endAttempt removes this callback when a receipt arrives.
                handler.postDelayed({
                    if (launchId == id && !isFinishing && !isDestroyed) {
                        recover(fallback, false, "应用未显示首屏，请确认它支持这块手表")
                    }
                }, FIRST_FRAME_TIMEOUT_MS)
            }
        }
    }

    private fun recover(fallback: Boolean, native: Boolean, message: String) {
        endAttempt()
        // The first non-native failure relaunches with fallback set. A failure in fallback mode,
        // or a native-backend failure, stops the guest instead; only the non-native case offers a
        // retry through verifyAccount.
        if (fallback || native) {
            density = 0
            worker.execute { runCatching { engine.stop(target) } }
            if (native) page(message, "返回", ::finish, false) else page(message, "重试", ::verifyAccount, false)
        } else {
            launch(fallback = true)
        }
    }

    private fun endAttempt(cancel: Boolean = false) {
        launchId = null
        observer?.stopWatching()
        observer = null
        // Clears every callback on this handler: both timeouts and any queued receipt handling.
        handler.removeCallbacksAndMessages(null)
        // The worker is interrupted only on cancellation; on other paths it has already finished.
        if (cancel) task?.cancel(true)
        task = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun openDownload() {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD)))
        }
    }

    /**
     * Rebuilds the whole screen on each call. It returns the message view so launch can update the
     * status text without a new page.
     */
    private fun page(
        message: String,
        action: String,
        click: () -> Unit,
        progress: Boolean = false,
        continueOpen: (() -> Unit)? = null
    ): TextView {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, ui.dp(5), 0, 0)
        }
        content.addView(ImageView(this).apply {
            setImageDrawable(applicationInfo.loadIcon(packageManager))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)).apply {
            bottomMargin = ui.dp(4)
        })
        content.addView(ui.text(label, 16f).apply {
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        val detail = ui.text(message, 13f, ui.muted).apply {
            gravity = Gravity.CENTER
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        content.addView(detail)
        if (progress) {
            content.addView(ProgressBar(this).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(ui.accent)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(ui.dp(21), ui.dp(21)).apply {
                topMargin = ui.dp(6)
                bottomMargin = ui.dp(3)
            })
        }
        // Passes !progress to ui.button together with the primary action.
        content.addView(ui.button(action, !progress, click))
        continueOpen?.let { onContinue ->
            content.addView(ui.button("继续打开") { onContinue() })
        }
        // Adds a separate back button unless the primary action is already the back action.
        if (action != "返回") content.addView(ui.button("返回") { finish() })
        ui.show(content, true)
        return detail
    }

    override fun onSaveInstanceState(state: Bundle) {
        // Saved so that a recreated activity resumes the same step instead of verifying again.
        state.putInt("waitingFor", waitingFor)
        state.putInt("density", density)
        state.putBoolean("permissionsRequested", permissionsRequested)
        state.putBoolean("continueWithoutPermissions", continueWithoutPermissions)
        super.onSaveInstanceState(state)
    }

    override fun onDestroy() {
        // Computed before endAttempt clears launchId. The guest is stopped only when an attempt
        // was running and the activity is really finishing, not when it is recreated.
        val stop = launchId != null && isFinishing
        endAttempt(cancel = true)
        if (stop) worker.execute { runCatching { engine.stop(target) } }
        // shutdown still runs tasks already queued, so the stop above executes.
        worker.shutdown()
        super.onDestroy()
    }

    private companion object {
        const val DOWNLOAD =
            "https://downloads.example/app.php?app=com.cyvevel.autodpi"
        /**
         * Request codes are distinct and nonzero because waitingFor uses 0 for nothing pending.
         */
        const val CHECK_ACCOUNT = 1
        const val REQUEST_PERMISSIONS = 2
        const val PERMISSION_SETTINGS = 3
        const val PREPARE_TIMEOUT_MS = 25_000L
        const val FIRST_FRAME_TIMEOUT_MS = 18_000L
        val SETTINGS_PERMISSIONS = setOf(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BODY_SENSORS_BACKGROUND,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }
}
