package com.cyvevel.autodpi.appdpi

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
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
        assertNull(shadowOf(start).nextStartedActivityForResult)
    }

    @Test
    fun accountErrorIsShown() {
        val start = open(RESULT_CANCELED, Intent().putExtra("account_error", "账号已过期")).get()
        assertTrue(screen(start).containsAll(listOf("账号已过期", "登录并打开")))
    }

    @Test
    fun densityLaunchesGuestUntilStartShown() {
        val start = open(RESULT_OK, density(200))
        startGuest()
        waitFor { start.get().isFinishing }
        assertEquals(200, app.profiles.read(GUEST))
        assertEquals(AppDpiEngine.readLaunch(dir)!!.id, File(dir, "start-shown").readText())
    }
}
