/*
 * The helpers sit in a synchronized weak map keyed by activity, so get returns the same helper for
 * an activity for as long as the map holds it. Listeners hear of a change only when some caller
 * passes it to dispatchConfigurationChanged.
 */
package com.syvonix.lib.applet.adaptive

import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One per activity: tells its listeners of the activity's configuration changes.
 */
class FragmentHelper private constructor() {

    interface OnConfigurationChangedListener {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    /**
     * Copy-on-write, so a listener may add another during a dispatch without breaking the loop.
     */
    private val listeners = CopyOnWriteArrayList<OnConfigurationChangedListener>()

    fun addOnConfigurationChangedListener(listener: OnConfigurationChangedListener) {
        // addIfAbsent keeps a listener from being registered twice.
        listeners.addIfAbsent(listener)
    }

    fun dispatchConfigurationChanged(newConfig: Configuration) {
        listeners.forEach { it.onConfigurationChanged(newConfig) }
    }

    companion object {
        private val helpers = WeakHashMap<FragmentActivity, FragmentHelper>()

        @JvmStatic
        @Synchronized
        fun get(activity: FragmentActivity): FragmentHelper = helpers.getOrPut(activity) { FragmentHelper() }
    }
}
