/*
 * Walks the packed start flow under Robolectric as a printed script with no assertions. It opens
 * the start activity, gives it a RESULT_OK result carrying density 200, and waits for a started
 * activity. It then prints the guest's base.apk size and stored DPI, starts the guest, and waits
 * for the start activity to finish. The screen text is printed after each stage, so the output
 * reads as the sequence of screens.
 */
package com.cyvevel.autodpi.appdpi

import android.app.Activity
import android.app.Activity.RESULT_OK
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start (not a test: run it with -Dtest=PackedDpiStart); prints each step. */
@RunWith(RobolectricTestRunner::class)
class PackedDpiStart {
    /**
     * Prints the activity's class name relative to its package, then the items screen() returns
     * for it, joined with " | ".
     */
    private fun show(activity: Activity) = println("  screen ${activity.localClassName}: ${screen(activity).joinToString(" | ")}")

    @Test
    fun start() {
        println("AUTO DPI installed, signed with a test key (not the pinned release signer); opening PackedDpiActivity")
        val start = openSigned()
        show(start.get())
        println("AUTO DPI's DpiAccountActivity answers as after sign-in: density 200")
        // Calls onActivityResult directly with request code 1 and RESULT_OK, as if the account
        // activity had returned with density 200.
        shadowOf(start.get()).callOnActivityResult(1, RESULT_OK, density(200))
        show(start.get())
        // Polls until the app has a started activity on record, so the file size and stored
        // profile printed next are read only after that point.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        println("engine installed $GUEST: ${File(app.dataDir, "blackbox/app/$GUEST/base.apk").length()} bytes; stored DPI ${app.profiles.read(GUEST)}")
        show(start.get())
        println("the system opens the engine's proxy activity for $GUEST")
        val guest = startGuest().get()
        show(guest)
        // Waits for the start activity to finish before the start-shown receipt is read.
        waitFor { start.get().isFinishing }
        // The !! throws, ending the run, if no launch record can be read from dir.
        println("receipt start-shown: ${File(dir, "start-shown").readText()} (launch ${AppDpiEngine.readLaunch(dir)!!.id})")
        println("PackedDpiActivity finished: ${start.get().isFinishing}")
    }
}
