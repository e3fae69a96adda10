/*
 * Robolectric tests of the packed app starting its guest. Each test opens PackedDpiActivity with
 * an account answer carrying a density, lets startGuest open the engine's proxy activity, and then
 * checks the guest's screen and density, restarts after a changed DPI, the one-time launch notice,
 * and the failure record written when a guest thread crashes. Files in noBackupFilesDir carry
 * launch state between these steps.
 */
package com.cyvevel.autodpi.appdpi

import android.app.Activity.RESULT_OK
import android.content.res.Configuration
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuestProcessTest {
    private val notice get() = app.getString(R.string.app_dpi_launch_notice)

    @Test
    fun storedDpiReachesGuestResources() {
        open(RESULT_OK, density(200))
        val guest = startGuest().get()
        // The application keeps the device's 320 dpi, while the guest's screen reports 200
        // followed by the launch notice.
        assertEquals(320, app.resources.configuration.densityDpi)
        assertEquals(listOf("$GUEST · 200 dpi", notice), screen(guest))
    }

    @Test
    fun dpiSurvivesConfigurationChange() {
        open(RESULT_OK, density(240))
        val guest = startGuest().get()
        // The system hands the device configuration back to the activity and the processes.
        val device = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        guest.resources.updateConfiguration(device, null)
        app.onConfigurationChanged(device)
        assertEquals(240, guest.resources.configuration.densityDpi)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, guest.resources.configuration.orientation)
    }

    @Test
    fun changedDpiRestartsRunningGuest() {
        open(RESULT_OK, density(200))
        val first = startGuest().get()
        // A second launch with the same 200 leaves the first guest running. The launch with 133
        // finishes both earlier guests.
        open(RESULT_OK, density(200))
        val same = startGuest().get()
        assertEquals(false, first.isFinishing)
        open(RESULT_OK, density(133))
        val changed = startGuest().get()
        assertEquals(true, first.isFinishing && same.isFinishing)
        assertEquals("$GUEST · 133 dpi", screen(changed).first())
    }

    @Test
    fun launchNoticeShowsOncePerLaunch() {
        open(RESULT_OK, density(200))
        val guest = startGuest()
        guest.pause().resume()
        // Runs one idle pass so work queued by the resume completes. The notice must still appear
        // once, and the start-notice file must be gone.
        waitFor { true }
        assertEquals(1, screen(guest.get()).count { it == notice })
        assertEquals(false, File(dir, "start-notice").exists())
    }

    @Test
    fun crashWritesStartFailed() {
        val start = open(RESULT_OK, density(200))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val id = AppDpiEngine.readLaunch(dir)!!.id
        // An uncaught UnsatisfiedLinkError on another thread must write the launch id and "native"
        // to start-failed. The start screen then shows the incompatible-library message.
        Thread { throw UnsatisfiedLinkError("dlopen failed: libguest.so") }.apply { start(); join() }
        assertEquals("$id\nnative", File(dir, "start-failed").readText())
        waitFor { "此应用的运行库与当前手表不兼容" in screen(start.get()) }
    }
}
