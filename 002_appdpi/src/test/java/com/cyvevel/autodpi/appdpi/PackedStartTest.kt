/*
 * Robolectric tests of the packed start activity, one per path. Opening through openSigned shows
 * the release-install prompt and starts nothing for a result. A cancelled result carrying
 * account_error shows that message next to the sign-in button text. Dangerous permissions kept in
 * the package are shown and requested before any launch file exists. A density result stores 200
 * for GUEST, and the activity finishes once start-shown holds the stored launch id.
 */
package com.cyvevel.autodpi.appdpi

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PermissionInfo
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackedStartTest {
    @Test
    fun otherSignerIsRefused() {
        val start = openSigned().get()
        assertTrue("请安装正式版 AUTO DPI" in screen(start))
        // A null here means the refused start never launched another activity for a result.
        assertNull(shadowOf(start).nextStartedActivityForResult)
    }

    @Test
    fun accountErrorIsShown() {
        val start = open(RESULT_CANCELED, Intent().putExtra("account_error", "账号已过期")).get()
        assertTrue(screen(start).containsAll(listOf("账号已过期", "登录并打开")))
    }

    @Test
    fun packedRuntimePermissionsAreAskedBeforeLaunch() {
        // The packed APK requests what the packer kept; the platform defines both as dangerous.
        val kept = arrayOf("android.permission.RECORD_AUDIO", "android.permission.CAMERA")
        // Overwrites the requestedPermissions in the PackageInfo that Robolectric keeps for this
        // app, so a read of the app's own package info sees the kept list.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = kept
        // Each permission needs a registered PermissionInfo; otherwise a lookup of its protection
        // level by name finds nothing in the shadow package manager.
        for (permission in kept) shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = permission
            packageName = "android"
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
        val start = open(RESULT_OK, density(200)).get()
        assertTrue("打开前请确认此应用申请的权限" in screen(start))
        // No launch file is written while the permission prompt is still showing.
        assertFalse(File(dir, "launch").exists())
        // Finds views by their visible text under the decor view and clicks the first match; if
        // the text is missing, the list stays empty and [0] throws.
        ArrayList<View>().also { start.window.decorView.findViewsWithText(it, "授予权限", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        // The requested permissions must equal the kept list, in the same order.
        assertEquals(kept.toList(), shadowOf(start).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun densityLaunchesGuestUntilStartShown() {
        val start = open(RESULT_OK, density(200))
        // The test starts the guest itself; the wait below depends on that start.
        startGuest()
        waitFor { start.get().isFinishing }
        assertEquals(200, app.profiles.read(GUEST))
        // The receipt must hold the id of the stored launch record, which ties the shown start to
        // this launch.
        assertEquals(AppDpiEngine.readLaunch(dir)!!.id, File(dir, "start-shown").readText())
    }
}
