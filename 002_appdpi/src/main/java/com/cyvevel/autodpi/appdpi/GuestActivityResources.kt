/*
 * Reapplies the fixed dpi through applyDpi to each guest activity's resources before it is created
 * and before every resume. On a configuration change it reapplies the dpi to the application's
 * resources and to each activity still being tracked.
 */
package com.cyvevel.autodpi.appdpi

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import java.util.WeakHashMap
import top.niunaijun.blackbox.app.configuration.AppLifecycleCallback

internal class GuestActivityResources(
    private val application: Application,
    private val dpi: Int,
) : AppLifecycleCallback(), ComponentCallbacks {
    /**
     * The weak keys let activities that are garbage-collected leave the map without being held in
     * memory; the Unit values make it work as a set.
     */
    private val activities = WeakHashMap<Activity, Unit>()

    override fun onActivityPreCreated(activity: Activity, state: Bundle?) {
        activities[activity] = Unit
        applyDpi(activity.resources, dpi)
    }

    override fun onActivityPreResumed(activity: Activity) {
        applyDpi(activity.resources, dpi)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        applyDpi(application.resources, dpi)
        // The keys are copied to a list first, so the map can change during the loop without
        // disturbing the iteration.
        activities.keys.toList().forEach { applyDpi(it.resources, dpi) }
    }

    override fun onLowMemory() {
    }
}
