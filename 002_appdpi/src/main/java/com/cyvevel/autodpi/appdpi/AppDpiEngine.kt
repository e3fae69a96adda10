package com.cyvevel.autodpi.appdpi

import android.os.SystemClock
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import top.niunaijun.blackbox.BlackBoxCore

/**
 * Installs the packed guest APK (asset app-dpi-source.apk) into the virtual-app engine, stores
 * its DPI and launches it. A launch leaves "launch" (id and start time) and the "start-notice"
 * marker in noBackupFilesDir, which the guest process reads.
 */
internal class AppDpiEngine(private val app: AppDpiApplication) {
    class StartFailed(message: String) : Exception(message)

    class Launch(val id: String, val startedAt: Long)

    fun prepare(target: String, sha256: String, density: Int) {
        app.prepareEngine()
        val core = BlackBoxCore.get()
        val stamp = File(app.noBackupFilesDir, "guest.sha256")
        // Installs again when the engine lacks the guest or holds an older copy.
        if (!core.isInstalled(target, USER) || runCatching { stamp.readText() }.getOrNull() != sha256) {
            val apk = File(app.noBackupFilesDir, "guest.apk")
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                DigestInputStream(app.assets.open(ASSET), digest).use { input ->
                    apk.outputStream().use { input.copyTo(it) }
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                check(actual == sha256) { "应用文件已损坏，请重新生成 DPI 版" }
                val result = core.installPackageAsUser(apk, USER)
                check(result.success && result.packageName == target) { result.msg ?: "无法安装此应用" }
            } finally {
                apk.delete()
            }
            stamp.writeText(sha256)
        }
        // A running guest keeps the DPI it started with, so a changed DPI stops it first.
        if (app.profiles.read(target) != density) core.stopPackage(target, USER)
        app.profiles.write(target, density)
    }

    // The fallback attempt first stops what is left of the guest, so it starts cold.
    fun launch(target: String, id: String, fallback: Boolean) {
        val core = BlackBoxCore.get()
        if (fallback) core.stopPackage(target, USER)
        File(app.noBackupFilesDir, LAUNCH).writeText("$id\n${SystemClock.elapsedRealtime()}")
        File(app.noBackupFilesDir, "start-notice").writeText(id)
        if (!core.launchApk(target, USER)) throw StartFailed("无法启动 $target")
    }

    fun stop(target: String) {
        BlackBoxCore.get().stopPackage(target, USER)
    }

    companion object {
        private const val USER = 0
        private const val ASSET = "app-dpi-source.apk"
        private const val LAUNCH = "launch"

        fun readLaunch(dir: File): Launch? = runCatching {
            val (id, startedAt) = File(dir, LAUNCH).readLines()
            Launch(id, startedAt.toLong())
        }.getOrNull()
    }
}
