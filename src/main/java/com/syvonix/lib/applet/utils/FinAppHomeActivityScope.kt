/*
 * Keeps one value per applet screen in a map keyed by the activity. The value is made on the first
 * getOrCreate for that screen, and the screen's destroy callback removes it, so a later call makes
 * a fresh value.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** One value per applet screen, made on first use and dropped when that screen is destroyed. */
class FinAppHomeActivityScope<T> {
    private val values = HashMap<Activity, T>()

    @Synchronized
    fun getOrCreate(activity: FinAppHomeActivity, create: (FinAppHomeActivity) -> T): T =
        values.getOrPut(activity) {
            // The remover is registered only when a value is first made, so each screen gets it
            // once. These per-activity callbacks hear only that screen's own events.
            activity.registerActivityLifecycleCallbacks(remover)
            create(activity)
        }

    private val remover = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            // This locks on the same scope object that @Synchronized getOrCreate locks on, so a
            // removal never interleaves with getOrPut.
            synchronized(this@FinAppHomeActivityScope) { values.remove(activity) }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
